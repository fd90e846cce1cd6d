/*
 * Keeps these across configuration changes; reading request before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package viewmodel

import android.app.Dialog
import androidx.lifecycle.ViewModel
import permission.PermissionRequest

/** The selected-list screen's own state: its permission request and the dialog it shows. */
class TranscodeViewModel : ViewModel() {
    lateinit var request: PermissionRequest
    var dialog: Dialog? = null
}
