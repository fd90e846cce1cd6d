/*
 * Holds the editor screen's state across configuration changes: the item being edited as LiveData,
 * the permission request, and the dialogs currently shown.
 */
package k9

import android.app.Dialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenvaro.videotoolbase.data.MediaItem
import permission.PermissionRequest

/** The video editor screen's own state: the edit copy of the item and the dialogs it shows. */
class GifEditViewModel : ViewModel() {
    /**
     * Must be assigned before its first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var permissionRequest: PermissionRequest
    val currentItem = MutableLiveData<MediaItem>()
    var dialog: Dialog? = null
    var alertDialog: Dialog? = null
    var permissionDialog: Dialog? = null
}
