/*
 * Shows a captured image in a dialog sized to 60% of the screen, and can shrink its content before
 * closing the hosting ShotBigImgActivity. display makes the dialog non-cancelable and shows it,
 * which runs onCreate to set the layout, and then sizes the window. showImage and
 * playCloseAnimation look up views from that layout, so they are meant to run after display.
 */
package com.fenvaro.screen.ui.dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util2.AndroidUtils
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.ShotBigImgActivity
import com.fenvaro.screen.ui.utils.loadImage
import kotlin.jvm.internal.Ref

class ShotImageDialog(context: Context) : Dialog(context) {
    private fun setupListeners() {
    }

    private fun initData(context: Context) {
    }

    private fun initLayout() {
        setContentView(R.layout.dialog_shot_img)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initLayout()
        setupListeners()
        initData(context)
    }

    /**
     * Runs after show(). On a 1080 x 1920 screen the window becomes 648 x 1152 px.
     */
    private fun applyWindowSize() {
        window?.apply {
            attributes = attributes.apply {
                width = (AndroidUtils.getScreenWidth() * 0.6).toInt()
                height = (AndroidUtils.getScreenHeight() * 0.6).toInt()
            }
            // Set background resource for the dialog
            setBackgroundDrawableResource(R.drawable.dialog_translate_bg_shape)
        }
    }

    /**
     * A null uri does nothing; otherwise the image loads at the view's current size, with saved_bg
     * as the placeholder.
     */
    fun showImage(uri: Uri?) {
        uri?.apply {
            findViewById<ImageView>(R.id.shot_img_iv).loadImage(
                context,
                this,
                R.mipmap.saved_bg,
                findViewById<ImageView>(R.id.shot_img_iv).width,
                findViewById<ImageView>(R.id.shot_img_iv).height
            )
        }
    }

    /**
     * Scales the root from its current scale to 0.7 on both axes over 400 ms, then closes the
     * activity when the set ends. If the root view is not found, nothing animates and the activity
     * is not closed.
     */
    fun playCloseAnimation(activity: ShotBigImgActivity) {
        val ref = Ref.LongRef()
        findViewById<ConstraintLayout>(R.id.shot_img_root)?.let { view ->
            val playSet = AnimatorSet()
            playSet.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 0.7f),ObjectAnimator.ofFloat(view, "scaleY", 0.7f))
            playSet.duration = 400
            playSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    ref.element = System.currentTimeMillis()
                }

                override fun onAnimationEnd(animation: Animator) {
                    ref.element = System.currentTimeMillis() - ref.element
                    // A failure while clearing the view's animation is only printed, so
                    // activity.close() is still reached.
                    if (playSet.isRunning()) {
                        try {
                            view.clearAnimation()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    activity.close()
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
            playSet.start()
        }
    }

    /**
     * Being non-cancelable means neither back nor an outside touch dismisses this dialog.
     */
    fun display(context: Context) {
        setCancelable(false)
        show()
        applyWindowSize()
    }
}
