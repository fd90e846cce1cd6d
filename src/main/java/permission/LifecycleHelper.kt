/*
 * Builds a PermissionRequest with the screen as both lifecycle owner and result caller.
 */
package permission

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment

/** Makes the permission request of a screen; call while it is created. */
object LifecycleHelper {
    fun createPermissionRequest(activity: ComponentActivity) = PermissionRequest(activity, activity) { activity }

    /**
     * The activity is looked up only when a request runs, and requireActivity throws if the
     * fragment is detached by then.
     */
    fun createPermissionRequest(fragment: Fragment) = PermissionRequest(fragment, fragment) { fragment.requireActivity() }
}
