package capture

import android.app.Activity

/** The screen-capture consent requests: 102 before recording, 1004 before a screenshot. */
object ScreenCapture {
    fun isCaptureRequest(activity: Activity, requestCode: Int): Boolean =
        requestCode == 102 || requestCode == 1004
}
