/*
 * Checks the combined overlay-and-camera permission popup. Given the overlay already granted and
 * the camera missing, it shows only the camera icon. Its authorize button runs just the authorize
 * callback and dismisses the popup.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.showFloatAndCameraDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FloatCameraPopupTest {

    @Test
    fun asksOnlyForWhatIsMissingAndAuthorizes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val calls = mutableListOf<String>()
        // The overlay is already allowed, the camera is not.
        activity.showFloatAndCameraDialog(2, true, false, { calls.add("authorize") }, { calls.add("cancel") })
        val dialog = ShadowDialog.getLatestDialog()
        // Views are looked up under the popup's own root layout.
        val root = dialog.findViewById<ViewGroup>(R.id.float_camera_permission_dialog_cl_root)
        assertEquals(View.GONE, root.findViewById<View>(R.id.iv_floating).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.iv_camera).visibility)
        root.findViewById<View>(R.id.tv_authorization).performClick()
        assertEquals(listOf("authorize"), calls)
        assertFalse(dialog.isShowing)
    }
}
