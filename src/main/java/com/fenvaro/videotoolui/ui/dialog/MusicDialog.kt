/*
 * Plays one MediaItem's audio in a fixed-height dialog with a play/pause button and a seek bar.
 * onStart creates a CoAudioPlayer through startPlayer and registers the dialog on its lifecycle;
 * onStop and dismiss release the player and unregister. The player reports back through
 * PlayerCallbacks.Listener: onPlayStateChanged updates the button and the playing flag, and
 * onPositionChanged moves the seek bar unless a drag is in progress. Seek bar progress, positions
 * and mediaItem.duration share one unit, and playback pauses on its own once it passes
 * mediaItem.endTime.
 */
package com.fenvaro.videotoolui.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ext.isFastClick
import uiutils.StatusBarHelper
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.player.CoAudioPlayer
import com.fenvaro.videotoolbase.player.PlayerCallbacks
import com.fenvaro.videotoolui.R
import log.LogUtil
import format.TimeFormatter
import databinding.MusicDialogBinding

class MusicDialog(
    private val mediaItem: MediaItem,
    context: Context
) : AppCompatDialog(context, R.style.AppcompatDialog),
    SeekBar.OnSeekBarChangeListener,
    LifecycleEventObserver,
    PlayerCallbacks.Listener {

    private lateinit var binding: MusicDialogBinding
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, player position
     * reports do not move the thumb.
     */
    private var seeking = false
    private var player: PlayerCallbacks? = null
    private var playing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate")
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        val dialogHeight = context.resources.getDimensionPixelSize(R.dimen.dlg_music_player_height)
        setContentView(
            createContentView(),
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dialogHeight
            )
        )

        StatusBarHelper.setupDialogWindow(this, window)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    private fun createContentView(): View {
        val binding = MusicDialogBinding.inflate(
            LayoutInflater.from(context),
            null,
            false
        )
        binding.setMediaItem(mediaItem)
        binding.titleView.isSelected = true
        binding.setClickListener(::onControlClick)
        // The bar runs from 0 to duration, so a player position maps onto progress directly.
        binding.seekBar.max = mediaItem.duration.toInt()
        binding.seekBar.setOnSeekBarChangeListener(this)
        binding.currentTimeView.text = TimeFormatter.format(0, false)
        binding.durationView.text = TimeFormatter.format(mediaItem.duration, false)
        this.binding = binding
        return binding.root
    }

    private fun onControlClick(view: View) {
        if (view.isFastClick()) return
        when (view.id) {
            R.id.music_player_play_and_pause -> {
                // playing mirrors the last onPlayStateChanged, so the button toggles against the
                // player's reported state.
                if (!playing) {
                    player?.resume()
                } else {
                    player?.pause()
                }
            }
            else -> {
                dismiss()
            }
        }
    }

    private fun addLifecycleObserver() {
        lifecycle.addObserver(this)
    }

    private fun removeLifecycleObserver() {
        lifecycle.removeObserver(this)
    }

    /**
     * Dismissing also releases the player, so a player that reported an error is not kept.
     */
    override fun onError() {
        Toast.makeText(context, R.string.fenvaro_error, Toast.LENGTH_SHORT).show()
        dismiss()
    }

    /**
     * releasePlayer and observer removal also run from onStop. A repeated releasePlayer finds
     * player null and does nothing.
     */
    override fun dismiss() {
        super.dismiss()
        releasePlayer()
        removeLifecycleObserver()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            // Only ON_PAUSE does anything. It pauses the player without releasing it.
            Lifecycle.Event.ON_PAUSE -> {
                player?.pause()
            }
            else -> {
            }
        }
    }

    override fun onPlayStateChanged(isPlaying: Boolean, position: Long) {
        binding.seekBar.progress = position.toInt()
        binding.currentTimeView.text = TimeFormatter.format(position, false)
        binding.playPauseView.setImageResource(if (isPlaying) R.drawable.ic_pop_music_pause else R.drawable.ic_pop_music_play)
        playing = isPlaying
    }

    override fun onPrepared() {
    }

    override fun onPositionChanged(position: Long) {
        if (!seeking) {
            binding.seekBar.progress = position.toInt()
            binding.currentTimeView.text = TimeFormatter.format(position, false)

            // Example: with duration 10000 and endTime 6000, playback pauses at position 6500 but
            // not at 9900, which lies within the last 200 of the duration.
            if (position > mediaItem.endTime && position < mediaItem.duration - 200) {
                player?.pause()
            }
        }
    }

    /**
     * onStart can run more than once, and the guard keeps a single player. The listener is set
     * before initMedia so that any callback from initMedia reaches this dialog.
     */
    fun startPlayer() {
        if (player != null) return
        val player: PlayerCallbacks = CoAudioPlayer(context)
        this.player = player
        with(player) {
            setListener(this@MusicDialog)
            initMedia(mediaItem)
            setVolume(mediaItem.volume)
        }
    }

    /**
     * Stop comes before release. Clearing player lets a later startPlayer build a fresh one.
     */
    fun releasePlayer() {
        player?.stop()
        player?.release()
        player = null
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        seeking = true
        player?.startSeek()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags seek. Progress set from player callbacks arrives with fromUser false, so
        // it never seeks the player back to itself.
        if (fromUser) {
            player?.seekTo(progress.toLong())
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        seekBar?.let {
            // While not playing, the time label is set here from the final thumb position. While
            // playing, it is left to the player's position updates.
            if (!playing) {
                binding.currentTimeView.text = TimeFormatter.format(it.progress.toLong(), false)
            }
        }
        player?.endSeek()
        seeking = false
    }

    override fun onStart() {
        super.onStart()
        startPlayer()
        addLifecycleObserver()
    }

    override fun onStop() {
        super.onStop()
        releasePlayer()
        removeLifecycleObserver()
    }

    companion object {
        private const val TAG = "MusicStoreDialog"
    }
}
