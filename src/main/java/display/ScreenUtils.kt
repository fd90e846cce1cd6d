/*
 * Passes through the screen size held by AndroidUtils and reports whether the device runs Android
 * Q or newer.
 */
package display

import android.os.Build
import app.util2.AndroidUtils

/** The screen size initScreenSize stored at app start, and the Q check. */
object ScreenUtils {
    fun getScreenWidth(): Int = AndroidUtils.screenWidth

    fun getScreenHeight(): Int = AndroidUtils.screenHeight

    fun isAtLeastQ(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
