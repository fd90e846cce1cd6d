/*
 * Lets the user set a playback speed from 0.5x to 2.0x in steps of 0.1, using a seek bar or minus
 * and plus buttons. Seek bar progress p maps to speed (p + 5) / 10, so progress 0..15 covers
 * 0.5..2.0. Every change updates the label and the button states and is streamed to the listener
 * through onSpeedChanged. The confirm item sends onConfirm with the final value, while navigation,
 * back press or an outside touch send onCancel. The speed field is the one value that every
 * handler reads and writes.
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
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.Toolbar
import ext.isFastClick
import helper.FloatFormatter
import uiutils.StatusBarHelper
import com.fenvaro.videotoolui.R
import log.LogUtil
import databinding.SpeedDialogBinding
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class SpeedCustomDialog(
    context: Context,
    private var speed: Float,
    private val listener: SpeedChangeListener?,
) : AppCompatDialog(context, R.style.AppcompatDialog),
    SeekBar.OnSeekBarChangeListener,
    View.OnClickListener,
    Toolbar.OnMenuItemClickListener {

    private lateinit var binding: SpeedDialogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate")
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        setContentView(
            createContentView(),
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.resources.getDimensionPixelSize(R.dimen.dlg_volume_height)
            )
        )
        // Fires on back press or outside touch; the dialog is already closing, so only the
        // listener is told.
        setOnCancelListener(this@SpeedCustomDialog::onCancelClick)
        StatusBarHelper.setupDialogWindow(this, window)
        window?.let {
            it.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    private fun createContentView(): View {
        val dialogBinding =
            SpeedDialogBinding.inflate(LayoutInflater.from(context), null, false)
        dialogBinding.clickListener = this
        dialogBinding.toolbar.isActivated = true
        dialogBinding.toolbar.setNavigationOnClickListener(this@SpeedCustomDialog::onNavigationClick)
        dialogBinding.toolbar.setOnMenuItemClickListener(this)
        // Sixteen positions: progress 0 is 0.5x, progress 5 is 1.0x and progress 15 is 2.0x.
        dialogBinding.speedSeekBar.max = 15
        // Example: a speed of 1.0 gives round(10) - 5 = 5.
        dialogBinding.speedSeekBar.progress = (speed * 10).roundToInt() - 5
        dialogBinding.speedSeekBar.setOnSeekBarChangeListener(this)
        dialogBinding.speedText.text = FloatFormatter.format(speed) + "X"
        // Each button is disabled at its end of the range, so it can't step below 0.5x or above
        // 2.0x.
        dialogBinding.declineButton.isEnabled = dialogBinding.speedSeekBar.progress != 0
        dialogBinding.increaseButton.isEnabled = dialogBinding.speedSeekBar.progress != 15
        binding = dialogBinding
        return dialogBinding.root
    }


    private fun onNavigationClick(view: View) {
        if (view.isFastClick()) {
            return
        }
        listener?.onCancel()
        dismiss()
    }

    private fun onCancelClick(di: DialogInterface) {
        listener?.onCancel()
    }

    override fun onClick(v: View?) {
        if (v.isFastClick()) {
            return
        }
        when(v?.id){
            R.id.speed_decline -> {
                // Clamped at 0.5. Float steps drift, for example 1.0 - 0.1 is close to but not
                // exactly 0.9, so the progress is rounded rather than truncated: 9.0 - 5 rounds to
                // 4.
                speed = max(0.5f, speed - 0.1f)
                binding.speedSeekBar.progress = (speed * 10 - 5).roundToInt()
                binding.speedText.text = "${FloatFormatter.format(speed)}X"
                binding.declineButton.isEnabled = binding.speedSeekBar.progress != 0
                binding.increaseButton.isEnabled = binding.speedSeekBar.progress != 15
                listener?.onSpeedChanged(speed)
            }
            R.id.speed_increase -> {
                // Clamped at 2.0. For example, 1.9 + 0.1 gives progress 15, which disables the
                // plus button.
                speed = min(2.0f, speed + 0.1f)
                binding.speedSeekBar.progress = (speed * 10 - 5).roundToInt()
                binding.speedText.text = "${FloatFormatter.format(speed)}X"
                binding.declineButton.isEnabled = binding.speedSeekBar.progress != 0
                binding.increaseButton.isEnabled = binding.speedSeekBar.progress != 15
                listener?.onSpeedChanged(speed)
            }
        }
    }

    /**
     * Confirm reports the current speed and closes the dialog; any other item is consumed with no
     * action.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_confirm -> {
                listener?.onConfirm(speed)
                dismiss()
                true
            }
            else -> true
        }
    }

    /**
     * Only user drags update speed here. Progress set by the buttons arrives with fromUser false,
     * so it isn't reported twice. Example: progress 12 gives (12 + 5) / 10 = 1.7x.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            speed = (progress + 5) / 10f
            listener?.onSpeedChanged(speed)
            binding.speedText.text = "${FloatFormatter.format(speed)}X"
            binding.declineButton.isEnabled = binding.speedSeekBar.progress != 0
            binding.increaseButton.isEnabled = binding.speedSeekBar.progress != 15
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * onSpeedChanged fires for each step, onConfirm carries the chosen value when confirm is
     * tapped, and onCancel fires when the dialog is closed without confirming.
     */
    interface SpeedChangeListener {
        fun onCancel()
        fun onConfirm(speed: Float)
        fun onSpeedChanged(speed: Float)
    }

    companion object {
        private const val TAG = "MusicStoreDialog"
    }
}
