/*
 * Tells whether the default locale's country code is RU; an empty country code gives false.
 */
package app.util

import android.text.TextUtils
import java.util.Locale

object LocaleChecker {
    @JvmStatic
    fun isRussianLocale(): Boolean {
        val country = Locale.getDefault().country
        val countryCode = country.uppercase(Locale.getDefault())
        return if (TextUtils.isEmpty(countryCode)) {
            false
        } else TextUtils.equals("RU", countryCode)
    }
}
