/*
 * request returns a cold Flow that emits one PermissionState and completes, at once when every
 * permission is already held, else after the system dialog answers. The launcher registered at
 * construction and the pending field connect the two. request stores its completion in pending
 * before launching, and the launcher's result callback runs it and clears it.
 */
package permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The answer to one request: granted, denied (may be asked again) or else denied for good. */
class PermissionState(private val granted: Boolean, private val canAskAgain: Boolean) {
    fun isGranted() = granted

    /**
     * When granted and canAskAgain are both false, no rationale is left to show, and that is the
     * case of a permission denied for good.
     */
    fun isDenied() = !granted && canAskAgain
}

/**
 * Asks for runtime permissions from an activity or fragment; made while it is created (the
 * system's result launcher has to be registered then).
 */
class PermissionRequest(
    private val owner: LifecycleOwner,
    caller: ActivityResultCaller,
    private val activity: () -> Activity,
) {
    private var pending: (() -> Unit)? = null

    private val launcher = caller.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        pending?.invoke()
        pending = null
    }

    fun scope(): CoroutineScope = owner.lifecycleScope

    /** One state: at once when all are held, else after the system dialog answers. */
    fun request(vararg permissions: String): Flow<PermissionState> = callbackFlow {
        val act = activity()
        // The check is repeated after the dialog, so granted means every permission is held, not
        // just some of them.
        val held = { permissions.all { ContextCompat.checkSelfPermission(act, it) == PackageManager.PERMISSION_GRANTED } }
        if (held()) {
            trySend(PermissionState(true, true))
            close()
        } else {
            pending = {
                trySend(PermissionState(held(), permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(act, it) }))
                close()
            }
            launcher.launch(arrayOf(*permissions))
        }
        // Keeps the flow open until close runs from either branch; there is nothing to release, so
        // the block is empty.
        awaitClose { }
    }
}
