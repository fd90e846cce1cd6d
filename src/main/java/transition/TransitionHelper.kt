/*
 * Animates the next layout changes under root with the platform's default transition.
 */
package transition

import android.transition.TransitionManager
import android.view.ViewGroup

object TransitionHelper {
    fun beginDelayedTransition(root: ViewGroup) {
        TransitionManager.beginDelayedTransition(root)
    }
}
