/*
 * Lets the user pick a volume from 0 to 2 with a seek bar and minus and plus buttons, and close or
 * confirm it through an optional listener. The `volume` float is the single state: each input path
 * writes it, shows it on the seek bar as a percent, refreshes the label and turns the step buttons
 * off at the ends of the range. onCreate must build the content view before any click or seek
 * event, because those handlers use the lateinit binding.
 */
package com.fenvaro.videotoolui.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatDialog

import ext.isFastClick
import uiutils.StatusBarHelper

import com.fenvaro.videotoolui.R

import log.LogUtil

import databinding.DialogVolumeBinding

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class VolumeDialog(
    context: Context,
    private var volume: Float,
    private val listener: VolumeListener?,
) : AppCompatDialog(context, R.style.AppcompatDialog), SeekBar.OnSeekBarChangeListener,
    View.OnClickListener {
    /**
     * The close button and a cancel (back key or touch outside) both call onClosed, and confirm
     * calls onConfirmed. dismiss does not fire the cancel listener, so each way out reports only
     * once.
     */
    interface VolumeListener {
        fun onClosed()
        fun onVolumeChanged(volume: Float)
        fun onConfirmed(volume: Float)
    }

    private lateinit var binding: DialogVolumeBinding

    private fun createContentView(): View {
        val binding = DialogVolumeBinding.inflate(LayoutInflater.from(context), null, false)
        binding.setClickListener(this)

        // Progress is the volume in percent, from 0 up to 200
        binding.volumeSeekbar.max = 200
        // A volume of 1.0 starts at progress 100 and shows "100%". Rounding makes 0.29999 give 30,
        // not 29.
        binding.volumeSeekbar.progress = (volume * 100).roundToInt()
        binding.volumeSeekbar.setOnSeekBarChangeListener(this)
        binding.volumeValue.text = "${binding.volumeSeekbar.progress}%"
        binding.volumeDecline.isEnabled = binding.volumeSeekbar.progress != 0
        binding.volumeIncrease.isEnabled = binding.volumeSeekbar.progress != 200

        this.binding = binding

        return binding.root
    }

    override fun onClick(v: View?) {
        if (v.isFastClick()) return
        when (v?.id) {
            R.id.volume_close -> {
                listener?.onClosed()
                dismiss()
            }
            R.id.volume_confirm -> {
                listener?.onConfirmed(volume)
                dismiss()
            }
            R.id.volume_decline -> {
                // Steps down by one percent and clamps at 0, so 1.0 becomes 0.99 and progress 99.
                volume = max(0f, volume - 0.01f)

                // Setting progress in code calls onProgressChanged with fromUser false, which that
                // method ignores, so the listener hears this step only once, below.
                binding.volumeSeekbar.progress = (volume * 100).roundToInt()
                binding.volumeValue.text = "${binding.volumeSeekbar.progress}%"
                binding.volumeDecline.isEnabled = binding.volumeSeekbar.progress != 0
                binding.volumeIncrease.isEnabled = binding.volumeSeekbar.progress != 200

                listener?.onVolumeChanged(volume)
            }
            R.id.volume_increase -> {
                // The same step upward, clamped at 2 (progress 200), where the plus button is
                // disabled.
                volume = min(2f, volume + 0.01f)

                binding.volumeSeekbar.progress = (volume * 100).roundToInt()
                binding.volumeValue.text = "${binding.volumeSeekbar.progress}%"
                binding.volumeDecline.isEnabled = binding.volumeSeekbar.progress != 0
                binding.volumeIncrease.isEnabled = binding.volumeSeekbar.progress != 200

                listener?.onVolumeChanged(volume)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LogUtil.debug("MusicStoreDialog", "onCreate")

        setCanceledOnTouchOutside(true)
        setCancelable(true)

        // A width of -1 is MATCH_PARENT, and the height comes from a dimension resource.
        setContentView(
            createContentView(), ViewGroup.LayoutParams(
                -1,
                context.resources.getDimensionPixelSize(R.dimen.dlg_volume_height)
            )
        )

        setOnCancelListener { listener?.onClosed() }

        // The translucent-status flag is cleared after the helper runs, so the window ends without
        // it whatever the helper set.
        StatusBarHelper.setupDialogWindow(this, window)
        window?.run {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }


    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Dragging to progress 150 gives a volume of 1.5.
            volume = progress / 100f
            listener?.onVolumeChanged(volume)
            binding.volumeValue.text = "${progress}%"
            binding.volumeDecline.isEnabled = binding.volumeSeekbar.progress != 0
            binding.volumeIncrease.isEnabled = binding.volumeSeekbar.progress != 200
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }
}
