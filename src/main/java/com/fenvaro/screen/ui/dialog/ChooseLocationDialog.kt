package com.fenvaro.screen.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import app.player.StorageUtils
import app.util2.AndroidUtils
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.getStorageInfo
import listener.SavePathListener

/**
 * Picks where recordings are saved: internal storage or the SD card (the second external media
 * directory). Internal is stored at once; the SD card goes through SdCardWarningDialog first.
 */
class ChooseLocationDialog(context: Context, private val theme: Int, style: Int) : Dialog(context, style) {

    private lateinit var savePathListener: SavePathListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_choose_location)
        val textColor = context.resources.getColor(if (theme == 2) R.color.app_title_color else R.color.black_theme_big_text)
        val subColor = context.resources.getColor(if (theme == 2) R.color.app_sub_title_color else R.color.black_theme_small_text)
        findViewById<TextView>(R.id.choose_location_dialog_tv_title).setTextColor(textColor)
        findViewById<RadioButton>(R.id.rb_internal_storage).setTextColor(textColor)
        findViewById<RadioButton>(R.id.rb_sd_card).setTextColor(textColor)
        findViewById<TextView>(R.id.tv_internal_storage_memory).setTextColor(subColor)
        findViewById<TextView>(R.id.tv_sd_card_memory).setTextColor(subColor)

        findViewById<TextView>(R.id.tv_internal_storage_memory).text = context.resources.getString(
            R.string.bq, StorageUtils.getAvailableInternalMemorySize() + " GB"
        )
        findViewById<ProgressBar>(R.id.pg_used_internal_storage_memory).progress = StorageUtils.internalUsagePercent()
        val sdCards = context.externalMediaDirs
        if (sdCards.size > 1 && sdCards[1] != null) {
            val (total, free, used) = getStorageInfo(sdCards[1].path)
            findViewById<TextView>(R.id.tv_sd_card_memory).text =
                context.resources.getString(R.string.bq, StorageUtils.formatSize(free) + " GB")
            findViewById<ProgressBar>(R.id.pg_sd_card_used_memory).progress = StorageUtils.usagePercent(used, total)
        } else {
            findViewById<RadioButton>(R.id.rb_sd_card).isEnabled = false
        }
        val usedSdCard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_used_sd_card", false)
        findViewById<RadioButton>(R.id.rb_sd_card).isChecked = usedSdCard
        findViewById<RadioButton>(R.id.rb_internal_storage).isChecked = !usedSdCard

        findViewById<RadioButton>(R.id.rb_internal_storage).setOnClickListener {
            findViewById<RadioButton>(R.id.rb_sd_card).isChecked = false
        }
        findViewById<RadioButton>(R.id.rb_sd_card).setOnClickListener {
            findViewById<RadioButton>(R.id.rb_internal_storage).isChecked = false
        }
        findViewById<TextView>(R.id.dialog_choose_location_tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.dialog_choose_location_tv_ok).setOnClickListener { onOk() }
    }

    private fun onOk() {
        dismiss()
        if (findViewById<RadioButton>(R.id.rb_sd_card).isChecked) {
            SdCardWarningDialog(context, theme).showDialog(savePathListener)
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("is_used_sd_card", false).apply()
            savePathListener.onSavePathChanged(StorageUtils.getAvailableInternalMemorySize(), true)
        }
    }

    fun showWithListener(savePathListener: SavePathListener) {
        this.savePathListener = savePathListener
        show()
        window?.let {
            val lp = it.attributes
            lp.width = (AndroidUtils.getScreenWidth() * 0.82f).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = lp
            it.setBackgroundDrawableResource(
                if (theme == 2) R.drawable.dialog_white_bg_shape else R.drawable.dialog_black_bg_shape
            )
        }
    }
}
