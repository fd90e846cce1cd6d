/*
 * Display helpers: dp to pixel conversion, and a short toast built from a string resource.
 */
package helper

import android.app.Activity
import android.content.Context
import android.widget.Toast

/** Display helpers of the recycle bin. */
object DisplayUtils {

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25
     * + 0.5, so 26.
     */
    fun dp2px(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun showToast(activity: Activity, resId: Int) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
    }
}
