/*
 * Builds the floating camera settings dialog. It colours the title, the options and the window by
 * theme, then wires each option text to broadcast its action string. The dialog keeps no state and
 * does not close on a click, so several choices can be sent in a row.
 */
package dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import com.fenvaro.screen.ui.R

/**
 * Settings of the floating camera: its shape (rectangle, circle) and its filter (none, bright,
 * warm, dark). Each choice is sent as a "camera_setting_*" broadcast, which the floating camera
 * view applies. [theme] is 2 for the light palette and 3 for the dark one.
 */
class CameraDialog(context: Context, private val theme: Int) : Dialog(context) {

    /**
     * Maps each option's view id to the action it broadcasts. mapOf keeps this order when onCreate
     * walks it.
     */
    private val settings = mapOf(
        R.id.tv_camera_rectangle to "camera_setting_rectangle",
        R.id.tv_camera_circle to "camera_setting_circle",
        R.id.tv_camera_none to "camera_setting_none",
        R.id.tv_camera_bright to "camera_setting_bright",
        R.id.tv_camera_warm to "camera_setting_warm",
        R.id.tv_camera_dark to "camera_setting_dark",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_camera_setting)
        // Only 3 selects white on black; every other value, not just 2, gets black on white.
        val textColor = if (theme == 3) Color.WHITE else Color.BLACK
        findViewById<TextView>(R.id.tv_camera_title).setTextColor(textColor)
        window?.decorView?.setBackgroundColor(if (theme == 3) Color.BLACK else Color.WHITE)
        settings.forEach { (id, action) ->
            findViewById<TextView>(id).apply {
                setTextColor(textColor)
                // The Intent is limited to this app's package, so only receivers inside the app
                // get it.
                setOnClickListener {
                    context.sendBroadcast(Intent(action).setPackage(context.packageName))
                }
            }
        }
    }
}
