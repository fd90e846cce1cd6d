/*
 * A full-screen dialog that previews one media file, with a seek bar, time labels and a play/pause
 * control. The player is created in onStart and released in onStop or dismiss; while the dialog is
 * started it observes the parent lifecycle, so a pause there also pauses playback. Player position
 * callbacks move the seek bar and the time text, except during a user drag, when isSeeking holds
 * them back. Drags are sent to the player as seeks between startSeek and endSeek.
 */
package com.fenvaro.videotoolui.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ext.isFastClick
import uiutils.StatusBarHelper
import com.fenvaro.videotoolbase.player.CoEditorPlayer
import com.fenvaro.videotoolbase.player.PlayerCallbacks
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.view.ControlView
import log.LogUtil
import format.TimeFormatter
import databinding.VideoDialogBinding

class VideoDialog(
    context: Context,
    private val path: String,
    private val title: String?,
    private val durationMs: Long,
    private val parentLifecycle: Lifecycle,
    listener: VideoDialogListener?
) : AppCompatDialog(context, R.style.AppcompatDialog),
    ControlView.PlayStateListener,
    View.OnClickListener,
    PlayerCallbacks.Listener,
    Toolbar.OnMenuItemClickListener,
    SeekBar.OnSeekBarChangeListener,
    LifecycleEventObserver {

    /**
     * Nullable because onStop clears it; every later use goes through ?. so a late callback does
     * nothing.
     */
    private var binding: VideoDialogBinding? = null
    /**
     * Set by startPlayer only when it is null, and reset to null by releasePlayer.
     */
    private var player: PlayerCallbacks? = null
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch, so player position updates don't
     * fight the user's drag.
     */
    private var isSeeking: Boolean = false
    /**
     * The player's last reported state, read when a drag ends.
     */
    private var isPlaying: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate")
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        setContentView(
            createContentView(),
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        setOnCancelListener(this@VideoDialog::onCancelClick)
        StatusBarHelper.setupDialogWindow(this, window)
        // The status bar icon style follows the main_theme_light boolean resource.
        WindowCompat.getInsetsController(window!!, window!!.decorView).apply {
            isAppearanceLightStatusBars =
                context.resources.getBoolean(R.bool.main_theme_light)
        }
        window?.let {
            // No dimming is drawn behind the dialog.
            it.attributes = it.attributes.apply { dimAmount = 0.0f }
        }
    }

    private fun createContentView(): View {
        val dialogBinding = VideoDialogBinding.inflate(LayoutInflater.from(context), null, false)
        dialogBinding.titleText.isSelected = true
        dialogBinding.clickListener = this
        dialogBinding.progressSeekBar.isActivated = true
        dialogBinding.toolbar.setNavigationOnClickListener(this@VideoDialog::onNavigationClick)
        dialogBinding.titleText.text = title ?:"Video"
        dialogBinding.titleText.isSelected = true
        dialogBinding.toolbar.setOnMenuItemClickListener(this)
        // Seek bar units are milliseconds, so progress feeds seekTo directly; toInt keeps this
        // exact only up to Int.MAX_VALUE ms.
        dialogBinding.progressSeekBar.max = durationMs.toInt()
        dialogBinding.progressSeekBar.setOnSeekBarChangeListener(this)
        dialogBinding.currentTimeText.text = TimeFormatter.format(0, false)
        dialogBinding.durationText.text = TimeFormatter.format(durationMs, false)
        dialogBinding.controlView.listener = this
        binding = dialogBinding
        return dialogBinding.root
    }

    private fun onNavigationClick(view: View) {
        if (view.isFastClick()) return
        dismiss()
    }

    /**
     * Needs the binding for the editor view, so it returns early once onStop has cleared it. The
     * null check on player keeps a repeated onStart from creating a second player.
     */
    private fun startPlayer() {
        val currentBinding = binding ?: return
        if (player != null) return
        player =
            CoEditorPlayer(context, currentBinding.editorView.editor).apply {
                setListener(this@VideoDialog)
                initMediaPath(path)
                setColorBackground(
                    ContextCompat.getColor(
                        context,
                        R.color.editor_base_back_ground
                    )
                )
            }
    }

    private fun onCancelClick(di: DialogInterface) {
        // Nothing to do on cancel
    }

    private fun addLifecycleObserver() {
        parentLifecycle.addObserver(this)
    }

    private fun removeLifecycleObserver() {
        parentLifecycle.removeObserver(this)
    }

    /**
     * It can run twice, from onStop and from dismiss; the second call finds null and does nothing.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
    }

    /**
     * A playback error shows a short message and closes the dialog, which also releases the
     * player.
     */
    override fun onError() {
        Toast.makeText(context, R.string.fenvaro_error, Toast.LENGTH_SHORT).show()
        dismiss()
    }

    override fun onClick(v: View?) {
        if (v.isFastClick()) return
    }

    /**
     * Confirm and every other item only close the dialog; nothing is sent back.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_confirm -> {
                dismiss()
                return true
            }
            else -> return true
        }
    }

    /**
     * Seeks while dragging so the preview follows the finger; the progress is already in ms.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            player?.seekTo(progress.toLong())
        }

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        isSeeking = true
        player?.startSeek()
    }

    /**
     * When paused, no position callback will refresh the label, so the time is set from the final
     * progress here; for example, a release at 65000 formats 65000 ms.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (seekBar != null){
            if (!isPlaying){
                binding?.currentTimeText?.text = TimeFormatter.format(seekBar.progress.toLong(), false)
            }
        }
        player?.endSeek()
        isSeeking = false
    }

    /**
     * Ignored during a drag so the bar doesn't jump back under the finger.
     */
    override fun onPositionChanged(ms: Long) {
        if (!isSeeking) {
            binding?.progressSeekBar?.progress = ms.toInt()
            binding?.currentTimeText?.text = TimeFormatter.format(ms, false)
        }
    }

    /**
     * The player's state report: on play, the bar and label snap to ms; isPlaying and the control
     * view are updated in both cases.
     */
    override fun onPlayStateChanged(playing: Boolean, ms: Long) {
        if (playing) {
            binding?.progressSeekBar?.progress = ms.toInt()
            binding?.currentTimeText?.text = TimeFormatter.format(ms, false)
        }
        isPlaying = playing
        binding?.controlView?.setPlaying(playing)
    }

    /**
     * From the control view: the user's play or pause tap is forwarded to the player.
     */
    override fun onPlayStateChanged(isPlaying: Boolean) {
        if (isPlaying){
            player?.resume()
        }else{
            player?.pause()
        }
    }

    /**
     * Keeps the screen on while the dialog is visible; the observer is added after the player
     * exists, so a parent pause can pause it.
     */
    override fun onStart() {
        super.onStart()
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        startPlayer()
        addLifecycleObserver()
    }

    /**
     * Reverses onStart. Because onCreate doesn't run again for the same dialog, the cleared
     * binding means a later onStart finds no binding and startPlayer returns without playing.
     */
    override fun onStop() {
        super.onStop()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        releasePlayer()
        removeLifecycleObserver()
        binding =null
    }

    /**
     * Only ON_PAUSE is handled; playback is not resumed automatically.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                player?.pause()
            }

            else -> {}
        }
    }

    /**
     * These repeat what onStop does; a repeat finds the player null and the observer already
     * removed, so it has no effect.
     */
    override fun dismiss() {
        super.dismiss()
        releasePlayer()
        removeLifecycleObserver()
    }

    interface VideoDialogListener {
    }

    companion object {
        private const val TAG = "MusicStoreDialog"
    }
}
