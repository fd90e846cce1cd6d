/*
 * Starts the rating flow by showing a new BottomRateDialog in the activity's fragment manager
 * under its TAG.
 */
package net.fenvaro.android.xmlparser.utils

import androidx.fragment.app.FragmentActivity
import net.fenvaro.android.xmlparser.widget.dialog.BottomRateDialog

object CommonUtils {
    /** Asks for a rating in the bottom rate dialog. */
    @JvmStatic
    fun rateApp(activity: FragmentActivity) {
        BottomRateDialog.newInstance().show(activity.supportFragmentManager, BottomRateDialog.TAG)
    }
}
