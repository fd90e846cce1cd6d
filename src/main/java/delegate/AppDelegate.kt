/*
 * Gives the tool screens two navigation exits through singletons: launchHome starts the main
 * activity, and navigateBack unwinds the navigation graph. provideAppDelegate always returns the
 * AppDelegate object, so callers never get null despite the nullable type.
 */
package delegate

import android.content.Context
import android.content.Intent
import androidx.navigation.NavController
import com.fenvaro.screen.ui.activity.MainActivity

/** The host app's hooks for the tool screens: how the saved screen goes home or back. */
object AppDelegate {
    fun backDelegate(): BackDelegate = BackDelegate
}

object BackDelegate {
    /** Opens the app's main screen. */
    fun launchHome(context: Context?) {
        // A null context makes the call do nothing.
        context ?: return
        // With FLAG_ACTIVITY_CLEAR_TOP, the activities above an existing main activity in the task
        // are finished instead of a second copy being stacked on top.
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /** Back to the first screen of the tool's graph. */
    fun navigateBack(navController: NavController) {
        // Passing false keeps the start destination and pops everything above it. If the start
        // destination is not on the back stack, nothing is popped.
        navController.popBackStack(navController.graph.startDestinationId, false)
    }
}

fun provideAppDelegate(): AppDelegate? = AppDelegate
