/*
 * Asks for confirmation before saves switch to the second external media directory. Confirming
 * sets the is_used_sd_card preference, which SavePathDialog.refreshStorageInfo reads. It then
 * reports that directory's free space to the listener, shows a toast and dismisses; cancelling
 * only dismisses. showDialog stores the listener before show(), whose onCreate sets the layout,
 * theme colours and click handlers, and then setupWindow sizes the window.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import app.util2.AndroidUtils
import app.player.StorageUtils
import com.blankj.utilcode.util.ToastUtils
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.getStorageInfo
import listener.SavePathListener

class SdCardWarningDialog(context: Context, private val theme: Int) : Dialog(context) {

    /**
     * Set in showDialog before show(), so the OK handler always finds it assigned.
     */
    private lateinit var switchSavePathListener: SavePathListener

    private fun applyTheme() {
        // theme 2 gives the light title and subtitle colours; any other value gives the dark ones.
        if (theme == 2) {
            findViewById<TextView>(R.id.dialog_selected_sd_card_warning_tv_title).setTextColor(
                context.resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<TextView>(R.id.dialog_selected_sd_card_warning_tv_des).setTextColor(
                context.resources.getColor(
                    R.color.app_sub_title_color
                )
            )
        } else {
            findViewById<TextView>(R.id.dialog_selected_sd_card_warning_tv_title).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<TextView>(R.id.dialog_selected_sd_card_warning_tv_des).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_small_text
                )
            )
        }
    }

    private fun bindClickListeners() {
        val clickListener: View.OnClickListener = View.OnClickListener { view ->
            when (view.id) {
                R.id.dialog_selected_sd_card_warning_tv_cancel -> dismiss()
                R.id.dialog_selected_sd_card_warning_tv_ok -> {
                    // Index 1 is the same second externalMediaDirs entry that SavePathDialog
                    // treats as the SD card; only the free value from the triple is used.
                    val sdCard = context.externalMediaDirs[1]
                    val (_, free, _) = getStorageInfo(sdCard.path)

                    val path = PreferenceManager.getDefaultSharedPreferences(context)

                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a later read of is_used_sd_card in this process already sees
                    // true.
                    path.edit().putBoolean("is_used_sd_card", true).apply()
                    // The free size is formatted before being passed on, and the second argument
                    // is always false from this dialog.
                    switchSavePathListener.onSavePathChanged(
                        StorageUtils.formatSize(free),
                        false
                    )
                    ToastUtils.showShort(context.resources.getString(R.string.aa6))

                    // Dismissal comes last, after the preference, listener and toast steps have
                    // run.
                    dismiss()
                }

            }
        }
        findViewById<TextView>(R.id.dialog_selected_sd_card_warning_tv_ok).setOnClickListener(
            clickListener
        )
        findViewById<TextView>(R.id.dialog_selected_sd_card_warning_tv_cancel).setOnClickListener(
            clickListener
        )
    }

    private fun setupWindow() {
        val dialogWindow = this.window
        if (dialogWindow != null) {
            val lp = dialogWindow.attributes
            // Same sizing as the other dialogs: 82% of getScreenWidth(), truncated, with content
            // height.
            lp.width = (AndroidUtils.getScreenWidth() * 0.82f).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialogWindow.attributes = lp
            if (theme == 2) {
                dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
            } else {
                dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_black_bg_shape)
            }
        }
    }

    fun showDialog(switchSavePathListener: SavePathListener) {
        this.switchSavePathListener = switchSavePathListener
        this.show()
        this.setupWindow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.initContentView()
        this.applyTheme()
        this.bindClickListeners()
    }

    private fun initContentView() {
        this.setContentView(R.layout.dialog_selected_sd_card_warning)
    }
}
