/*
 * Sets up a full-screen dialog window that draws behind transparent system bars and picks its
 * status bar icons from the dialog's night mode.
 */
package uiutils

import android.app.Dialog
import android.graphics.Color
import android.view.ViewGroup
import android.view.Window
import androidx.core.view.WindowCompat

/** Window set-up of the tools' full-screen dialogs: edge to edge, transparent bars, dark icons on a light theme. */
object StatusBarHelper {
    fun setupDialogWindow(dialog: Dialog, window: Window?) {
        window ?: return
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Content now lays out under the bars, so the dialog's layout must apply the insets
        // itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // In night mode the icons are light; otherwise they are dark.
        val night = (dialog.context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !night
    }
}
