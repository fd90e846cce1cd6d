/*
 * Checks and requests the camera permission; the answer arrives in the activity's
 * onRequestPermissionsResult under code 103, which that method must match to handle it.
 */
package app.player

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** The CAMERA permission for the floating camera; asked with request code 103. */
object CameraPermissionHelper {
    fun hasPermission(activity: Activity): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun requestPermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 103)
    }
}
