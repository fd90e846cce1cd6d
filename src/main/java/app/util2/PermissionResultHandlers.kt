/*
 * Supplies four no-op handlers, one for each permission outcome, and each ignores its
 * PermissionTool.PermissionCallback, so calling any of them has no effect.
 */
package app.util2

import com.fenvaro.screen.library.utils.PermissionTool

/**
 * Empty default handlers for PermissionTool.PermissionCallback results.
 */
object PermissionResultHandlers {

    fun onPermissionGranted(callback: PermissionTool.PermissionCallback) {}

    fun onPermissionDenied(callback: PermissionTool.PermissionCallback) {}

    fun onPermissionRationale(callback: PermissionTool.PermissionCallback) {}

    fun onPermissionPermanentlyDenied(callback: PermissionTool.PermissionCallback) {}
}
