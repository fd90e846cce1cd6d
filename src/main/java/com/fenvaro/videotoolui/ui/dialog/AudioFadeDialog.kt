/*
 * Lets the user set audio fade-in and fade-out lengths in seconds, each through a SeekBar whose
 * progress counts tenths of a second and through step buttons of 0.1s. onCreate builds the view
 * via createContentView, which assigns the binding that every other method reads, so no handler
 * and no refreshLabels call may run before it. The seek and click handlers update the two time
 * fields and keep both bars in step. They then call refreshLabels for the text and button states
 * and report each change through Listener.onChange. The confirm button ends with onConfirm, while
 * the close button or a cancel ends with onCancel.
 */
package com.fenvaro.videotoolui.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatDialog
import com.fenvaro.videotoolui.R
import databinding.AudioFadeBinding
import helper.FloatFormatter
import ext.isFastClick
import uiutils.StatusBarHelper
import log.LogUtil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * fadeInTime and fadeOutTime are only the starting values and are overwritten as the user edits;
 * duration bounds their sum and, through maxFadeTime, each bar's maximum.
 */
class AudioFadeDialog(
    context: Context,
    private var fadeInTime: Float,
    private var fadeOutTime: Float,
    private val duration: Float,
    private val listener: Listener?
) : AppCompatDialog(context, R.style.AppcompatDialog), SeekBar.OnSeekBarChangeListener,
    View.OnClickListener {
    private lateinit var binding: AudioFadeBinding
    /**
     * Caps each fade at 5 seconds, or at the clip length when that is shorter; for example, a
     * duration of 3.2 gives 3.2, so each bar's max becomes 32.
     */
    private val maxFadeTime: Float = min(5f, duration)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate")
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        val contentView = createContentView()
        setContentView(
            contentView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.resources.getDimensionPixelSize(R.dimen.dlg_audio_fade_height)
            )
        )
        // A back press or a touch outside cancels the dialog, and this routes that to
        // Listener.onCancel just as the close button does.
        setOnCancelListener { dialog -> onDialogCancelled(dialog) }
        StatusBarHelper.setupDialogWindow(this, window)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    private fun onDialogCancelled(di: DialogInterface) {
        listener?.onCancel()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress that the code below sets on the other bar comes back here with fromUser false,
        // so this guard stops it from re-running the clamp and firing onChange a second time.
        if (fromUser) {
            when (seekBar?.id) {
                R.id.fade_in_progress -> {
                    fadeInTime = progress / 10f
                    // When the two fades would add up to more than the clip, the other fade gives
                    // way: with duration 3 and fade-out 2.0, dragging fade-in to 1.5 drops
                    // fade-out to 1.5 and its bar to 15.
                    if (fadeInTime + fadeOutTime > duration) {
                        fadeOutTime = max(0f, duration - fadeInTime)
                        binding.fadeOutProgress.progress = (fadeOutTime * 10).roundToInt()
                    }
                    listener?.onChange(fadeInTime, fadeOutTime)
                    refreshLabels()
                }

                R.id.fade_out_progress -> {
                    fadeOutTime = progress / 10f
                    if (fadeInTime + fadeOutTime > duration) {
                        // The same rule mirrored: fade-in shrinks so the sum stays within
                        // duration, and never goes below 0.
                        fadeInTime = max(0f, duration - fadeOutTime)
                        binding.fadeInProgress.progress = (fadeInTime * 10).roundToInt()
                    }
                    listener?.onChange(fadeInTime, fadeOutTime)
                    refreshLabels()
                }
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    override fun onClick(v: View?) {
        // Returns early when isFastClick reports true for this view, so a rapid repeat tap does
        // nothing.
        if (v.isFastClick()) return
        when (v?.id) {
            R.id.fade_close -> {
                listener?.onCancel()
                dismiss()
            }

            R.id.fade_confirm -> {
                listener?.onConfirm(fadeInTime, fadeOutTime)
                dismiss()
            }

            R.id.fade_in_decline -> {
                // Lowering a fade cannot push the sum past duration, so unlike the increase
                // branches this branch leaves the other fade alone.
                fadeInTime = max(0f, fadeInTime - 0.1f)
                binding.fadeInProgress.progress = (fadeInTime * 10).roundToInt()
                refreshLabels()
                listener?.onChange(fadeInTime, fadeOutTime)
            }

            R.id.fade_in_increase -> {
                // Steps up by 0.1s but never beyond maxFadeTime; since fadeInTime is then at most
                // maxFadeTime, which is at most duration, the fade-out set below cannot go
                // negative.
                fadeInTime = min(maxFadeTime, fadeInTime + 0.1f)
                binding.fadeInProgress.progress = (fadeInTime * 10f).roundToInt()
                if (fadeInTime + fadeOutTime > duration) {
                    fadeOutTime = duration - fadeInTime
                    binding.fadeOutProgress.progress = (fadeOutTime * 10f).roundToInt()
                }
                refreshLabels()
                listener?.onChange(fadeInTime, fadeOutTime)
            }

            R.id.fade_out_decline -> {
                fadeOutTime = max(0f, fadeOutTime - 0.1f)
                binding.fadeOutProgress.progress = (fadeOutTime * 10).roundToInt()
                refreshLabels()
                listener?.onChange(fadeInTime, fadeOutTime)
            }

            R.id.fade_out_increase -> {
                fadeOutTime = min(maxFadeTime, fadeOutTime + 0.1f)
                binding.fadeOutProgress.progress = (fadeOutTime * 10f).roundToInt()
                if (fadeInTime + fadeOutTime > duration) {
                    fadeInTime = duration - fadeOutTime
                    binding.fadeInProgress.progress = (fadeInTime * 10f).roundToInt()
                }
                refreshLabels()
                listener?.onChange(fadeInTime, fadeOutTime)
            }
        }
    }

    fun refreshLabels() {
        // canAdd works in tenths: with duration 3, fade-in 20 and fade-out 10 sum to 30, which is
        // not below 30, so both increase buttons are disabled even though neither bar is at its
        // max.
        val canAdd = binding.fadeInProgress.progress + binding.fadeOutProgress.progress < (duration * 10f).roundToInt()
        binding.fadeInValue.text = FloatFormatter.format(fadeInTime).plus("s")
        // A decline button is usable only while its bar is above 0.
        binding.fadeInDecline.isEnabled = binding.fadeInProgress.progress != 0
        binding.fadeInIncrease.isEnabled =
            canAdd && binding.fadeInProgress.progress < (maxFadeTime * 10f).roundToInt()
        binding.fadeOutValue.text = FloatFormatter.format(fadeOutTime).plus("s")
        binding.fadeOutDecline.isEnabled = binding.fadeOutProgress.progress != 0
        binding.fadeOutIncrease.isEnabled =
            canAdd && binding.fadeOutProgress.progress < (maxFadeTime * 10f).roundToInt()
    }

    /**
     * Must run before refreshLabels or any listener because it assigns binding. It sets each bar's
     * max and progress from the times scaled by 10 and computes the same button states as
     * refreshLabels.
     */
    fun createContentView(): View {
        val inflater = LayoutInflater.from(context)
        // Inflated without a parent; onCreate supplies the layout params, which are full width and
        // a fixed height from dlg_audio_fade_height.
        binding = AudioFadeBinding.inflate(inflater, null, false)
        // Hands this dialog to the binding as its click listener, and onClick then dispatches by
        // view id.
        binding.setClickListener(this)
        binding.title.text = context.resources.getString(R.string.video_editor_fade_in)
            .plus("/")
            .plus(context.resources.getString(R.string.video_editor_fade_out))
        binding.fadeInProgress.max = (maxFadeTime * 10f).roundToInt()
        binding.fadeInProgress.progress = (fadeInTime * 10f).roundToInt()
        binding.fadeInProgress.setOnSeekBarChangeListener(this)
        binding.fadeInValue.text = FloatFormatter.format(fadeInTime).plus("s")
        binding.fadeInMin.text = "0s"
        binding.fadeInMax.text =
            FloatFormatter.format(maxFadeTime).plus("s")
        binding.fadeInDecline.isEnabled = binding.fadeInProgress.progress != 0
        binding.fadeOutProgress.max = (maxFadeTime * 10f).roundToInt()
        binding.fadeOutProgress.progress = (fadeOutTime * 10f).roundToInt()
        binding.fadeOutProgress.setOnSeekBarChangeListener(this)
        binding.fadeOutValue.text = FloatFormatter.format(fadeOutTime).plus("s")
        binding.fadeOutMin.text = "0s"
        binding.fadeOutMax.text =
            FloatFormatter.format(maxFadeTime).plus("s")
        binding.fadeOutDecline.isEnabled = binding.fadeOutProgress.progress != 0
        val canAdd = binding.fadeInProgress.progress + binding.fadeOutProgress.progress < (duration * 10f).roundToInt()
        binding.fadeInIncrease.isEnabled =
            canAdd && binding.fadeInProgress.progress < (maxFadeTime * 10f).roundToInt()
        binding.fadeOutIncrease.isEnabled =
            canAdd && binding.fadeOutProgress.progress < (maxFadeTime * 10f).roundToInt()
        return binding.root
    }

    companion object {
        // LogCat tag
        private const val TAG = "MusicStoreDialog"
    }

    /**
     * The callbacks receive times in seconds: onChange fires on every edit, and onConfirm fires
     * once with the final pair.
     */
    interface Listener {
        fun onCancel()

        fun onConfirm(fadeInTime: Float, fadeOutTime: Float)

        fun onChange(fadeInTime: Float, fadeOutTime: Float)
    }
}
