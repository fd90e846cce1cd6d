/*
 * Reads the app's own versionName from the package manager, empty when it is null.
 */
package version

import android.content.Context

object VersionUtils {
    @JvmStatic
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
}
