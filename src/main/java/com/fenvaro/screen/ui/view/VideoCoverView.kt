/*
 * Fades this cover layout in or out with an alpha animation and can hide it again on its own. A
 * fade-in makes the view visible and reports true to the callback as the animation starts. A
 * fade-out sets it INVISIBLE and reports false when it ends. With auto-hide on, showing the cover
 * posts a delayed message to CoverHandler, which calls toggleVisibility three seconds later to
 * fade it out. Hiding posts a message that clears anything still pending. The handler keeps the
 * latest callback, so the delayed toggle reports to it.
 */
package com.fenvaro.screen.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.widget.RelativeLayout

class VideoCoverView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(
    context, attrs, defStyleAttr
) {

    companion object

    private val coverHandler: CoverHandler = CoverHandler(this)

    private fun animateAlpha(
        isShow: Boolean,
        duration: Long,
        toggleCover: ((Boolean) -> Unit)?,
        shouldAutoHide: Boolean
    ) {
        // isShow means the cover is going away: true animates alpha from 1 to 0, false from 0 to
        // 1.
        ObjectAnimator.ofFloat(
            this,
            "alpha",
            if (isShow) 1f else 0f,
            if (isShow) 0f else 1f
        ).apply {
            setDuration(duration)
            addListener(FadeAnimatorListener(isShow, this@VideoCoverView, toggleCover, shouldAutoHide))
            start()
        }
    }

    /**
     * 判断当前覆盖视图的可见性使其产生动画的过度显示
     */
    fun toggleVisibility(callback: ((Boolean) -> Unit)?, duration: Long = 300, autoHide: Boolean = true) {
        try {
            coverHandler.setCallback(callback)
            // A visible cover fades out and any other state fades in, over 300 ms by default.
            val isShow = visibility == VISIBLE
            animateAlpha(isShow, duration, callback, autoHide)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 将当前覆盖视图产生动画的过度显示
     */
    fun setVisibleAnimated(show: Boolean, callback: ((Boolean) -> Unit)?, duration: Long) {
        try {
            coverHandler.setCallback(callback)
            // show is passed on as isShow, so true fades the cover out and false fades it in.
            // Auto-hide is never scheduled from this path.
            animateAlpha(show, duration, callback, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun scheduleToggle() {
        // 1000: toggle the cover after the delay
        coverHandler.sendEmptyMessageDelayed(
            1000, 3000
        )
    }

    /**
     * The removal happens when the handler processes 1001, not during this call.
     */
    fun cancelScheduled() {
        // 1001: drop all pending messages
        coverHandler.sendEmptyMessage(1001)
    }

    private class FadeAnimatorListener(
        val show: Boolean,
        val view: VideoCoverView,
        val callback: ((Boolean) -> Unit)?,
        val shouldAutoHide: Boolean
    ) :
        AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) {
            super.onAnimationStart(animation)
            if (!show) {
                view.visibility = VISIBLE
                if (null != callback) {
                    callback.invoke(true)
                }
                if (shouldAutoHide) {
                    view.scheduleToggle()
                }
            }
        }

        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            if (show) {
                view.visibility = INVISIBLE
                if (null != callback) {
                    callback.invoke(false)
                }
                if (shouldAutoHide) {
                    view.cancelScheduled()
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view and holds a
     * strong reference to the view.
     */
    class CoverHandler(owner: VideoCoverView) : Handler() {
        private var coverView: VideoCoverView = owner
        private var callback: ((Boolean) -> Unit)? = null

        fun setCallback(value: ((Boolean) -> Unit)?) {
            try {
                callback = value
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1000 -> {
                    runToggle(coverView, callback)
                }
                1001 -> {
                    cancelMessages(coverView)
                }
            }
        }

        private fun runToggle(view: VideoCoverView, callback: ((Boolean) -> Unit)?) {
            view.toggleVisibility(callback)
        }

        private fun cancelMessages(view: VideoCoverView) {
            // Passing null removes every pending callback and message on this handler, including a
            // scheduled 1000 toggle.
            view.coverHandler.removeCallbacksAndMessages(null)
        }
    }
}
