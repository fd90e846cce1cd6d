/*
 * Animates a view's absolute y over 300 ms with an ObjectAnimator, optionally running a callback
 * at the end.
 */
package app.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.View

/**
 * Moves the home screen's bars in and out of select mode: the view's y goes from one position to
 * the other.
 */
object ViewAnimator {
    private const val DURATION = 300L

    fun slide(activity: Activity, view: View, from: Int, to: Int) {
        animate(activity, view, from, to) {}
    }

    fun animate(activity: Activity, view: View, from: Int, to: Int, onEnd: () -> Unit) {
        // The "y" property calls View.setY, so from and to are positions within the parent, not
        // offsets.
        ObjectAnimator.ofFloat(view, "y", from.toFloat(), to.toFloat()).apply {
            duration = DURATION
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The callback is skipped once the activity is finishing, so it does not act
                    // on a screen being torn down.
                    if (!activity.isFinishing) onEnd()
                }
            })
            start()
        }
    }
}
