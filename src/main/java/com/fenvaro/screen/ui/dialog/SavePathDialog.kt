/*
 * Shows where recordings are saved and how full that storage is. It picks between internal storage
 * and the second entry of externalMediaDirs based on the is_used_sd_card preference. showDialog
 * stores the listener and then calls show(), which runs onCreate to set the layout, colour the
 * views, fill in the storage figures and wire the buttons; setupWindow sizes the window only after
 * that. The refresh icon closes this dialog and opens ChooseLocationDialog with the same listener.
 * refreshStorageInfo rereads the preference and the directories on every call.
 */
package com.fenvaro.screen.ui.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.player.DrawableUtils
import app.player.StorageUtils
import app.util2.AndroidUtils
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.getStorageInfo
import com.fenvaro.screen.ui.view.CircleProgressView
import listener.SavePathListener
import java.io.File

/**
 * theme 2 selects the light colours and white background; every other value selects the dark ones.
 */
class SavePathDialog(context: Context, private val theme: Int) : Dialog(context) {

    /**
     * Assigned in showDialog before show(), so it is set before any click handler can read it;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var switchSavePathListener: SavePathListener

    private fun applyTheme() {
        // Both icons are loaded from resources on each call and tinted: ivInfo gets the picture
        // icon and ivDate the video icon.
        val videoIcon = ResourcesCompat.getDrawable(context.resources, R.mipmap.home_video_normal, null)
        val pictureIcon = ResourcesCompat.getDrawable(context.resources, R.mipmap.home_picture_normal, null)
        // 主题
        if (theme == 2) {
            findViewById<TextView>(R.id.tv_remaining_memory).setTextColor(context.resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.tv_used_memory).setTextColor(context.resources.getColor(R.color.app_sub_title_color))
            findViewById<TextView>(R.id.tvTitle).setTextColor(context.resources.getColor(R.color.app_sub_title_color))
            findViewById<TextView>(R.id.tv_video_path).setTextColor(context.resources.getColor(R.color.app_title_color))
            findViewById<TextView>(R.id.tv_picture_path).setTextColor(context.resources.getColor(R.color.app_title_color))
            findViewById<ImageView>(R.id.ivInfo).setImageDrawable(
                DrawableUtils.tint(
                    pictureIcon,
                    context.resources.getColor(R.color.home_nav_title_color_normal)
                )
            )
            findViewById<ImageView>(R.id.ivDate).setImageDrawable(
                DrawableUtils.tint(
                    videoIcon,
                    context.resources.getColor(R.color.home_nav_title_color_normal)
                )
            )
        } else {
            // Dark branch: the big-text colour goes to the remaining-memory line, the paths and
            // both icons, and the small-text colour goes to the secondary lines.
            findViewById<TextView>(R.id.tv_remaining_memory).setTextColor(context.resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.tv_used_memory).setTextColor(context.resources.getColor(R.color.black_theme_small_text))
            findViewById<TextView>(R.id.tvTitle).setTextColor(context.resources.getColor(R.color.black_theme_small_text))
            findViewById<TextView>(R.id.tv_video_path).setTextColor(context.resources.getColor(R.color.black_theme_big_text))
            findViewById<TextView>(R.id.tv_picture_path).setTextColor(context.resources.getColor(R.color.black_theme_big_text))
            findViewById<ImageView>(R.id.ivInfo).setImageDrawable(
                DrawableUtils.tint(
                    pictureIcon,
                    context.resources.getColor(R.color.black_theme_big_text)
                )
            )
            findViewById<ImageView>(R.id.ivDate).setImageDrawable(
                DrawableUtils.tint(
                    videoIcon,
                    context.resources.getColor(R.color.black_theme_big_text)
                )
            )
        }
    }

    private fun bindClickListeners() {
        // One listener serves both buttons and branches on the clicked view's id.
        val clickListener: View.OnClickListener = View.OnClickListener { view ->
            when (view.id) {
                R.id.tvInfoOk -> dismiss()

                R.id.iv_refresh -> {
                    // This dialog is dismissed first and then replaced by the location chooser,
                    // which gets LightDialog for theme 2 and NightDialog otherwise; the listener
                    // is passed on unchanged.
                    dismiss()
                    val dialog = ChooseLocationDialog(
                        context,
                        theme,
                        if (theme == 2) R.style.LightDialog else R.style.NightDialog
                    )
                    dialog.showWithListener(switchSavePathListener)
                }
            }
        }
        findViewById<TextView>(R.id.tvInfoOk).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.iv_refresh).setOnClickListener(clickListener)
    }

    private fun setupWindow() {
        val dialogWindow = this.window
        if (dialogWindow != null) {
            val lp = dialogWindow.attributes
            // The width is 82% of AndroidUtils.getScreenWidth(), truncated (1080 gives 885.6,
            // which becomes 885); the height follows the content.
            lp.width = (AndroidUtils.getScreenWidth() * 0.82f).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            // Writing the attributes back is what applies the new width and height to the window.
            dialogWindow.attributes = lp
            if (theme == 2) {
                dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
            } else {
                dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_black_bg_shape)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun refreshStorageInfo() {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference defaults to false, so with nothing stored the internal-storage figures
        // are shown.
        val isUsedSdCard = sp.getBoolean("is_used_sd_card", false)
        val sdCards = context.externalMediaDirs
        // Internal storage is shown when the SD card is not chosen, when there is only one media
        // directory, or when the second entry is null (entries can be null when that storage is
        // unavailable). For example, chosen = true with two non-null entries skips this block.
        if (!isUsedSdCard || sdCards.size == 1 || sdCards.size > 1 && sdCards[1] == null) {
            if (findViewById<ImageView>(R.id.iv_refresh).visibility == View.VISIBLE) {
                findViewById<ImageView>(R.id.iv_refresh).visibility = View.GONE
            }
            findViewById<ImageView>(R.id.iv_used_memory_scale).setImageResource(R.mipmap.setting_memory_display)
            // In internal mode both paths are fixed: a folder under the public Movies directory
            // for video and the same folder name under DCIM for pictures.
            findViewById<TextView>(R.id.tv_video_path).text =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).absolutePath + File.separator + "Nuts Recorder"
            findViewById<TextView>(R.id.tv_picture_path).text =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath + File.separator + "Nuts Recorder"
            findViewById<TextView>(R.id.tv_remaining_memory).text =
                context.resources.getString(
                    R.string.bq,
                    StorageUtils.getAvailableInternalMemorySize() + " GB"
                )
            // The strings are joined with no spaces, so used "12" and total "64" display as
            // 12GB/64GB.
            findViewById<TextView>(R.id.tv_used_memory).text =
                StorageUtils.internalUsedSize() + "GB/" + StorageUtils.internalTotalSize() + "GB"
            findViewById<CircleProgressView>(R.id.cpv_used_memory_scale).setProgress(
                StorageUtils.internalUsagePercent()
            )
        }
        // This runs even when the block above has already run. With chosen = false and two
        // non-null entries, the block above hides the refresh icon and this line shows it again,
        // while the internal figures stay.
        if (sdCards.size > 1) {
            val sdCard = sdCards[1]
            findViewById<ImageView>(R.id.iv_refresh).visibility =
                if (sdCard != null) View.VISIBLE else View.GONE

            if (isUsedSdCard && sdCard != null) {
                findViewById<ImageView>(R.id.iv_used_memory_scale).setImageResource(R.mipmap.setting_sd)

                // getStorageInfo is destructured in the order total, free, used for the
                // directory's path.
                val (total, free, used) = getStorageInfo(sdCard.path)

                val totalStr = StorageUtils.formatSize(total)
                val freeStr = StorageUtils.formatSize(free)
                val usedStr = StorageUtils.formatSize(used)

                findViewById<TextView>(R.id.tv_remaining_memory).text =
                    context.resources.getString(R.string.bq, "$freeStr GB")
                // This uses the same no-space format as the internal branch, built from the
                // formatted SD sizes.
                findViewById<TextView>(R.id.tv_used_memory).text = "$usedStr" + "GB/" + "$totalStr" + "GB"
                // The percentage comes from the raw used and total values, not from the formatted
                // strings.
                findViewById<CircleProgressView>(R.id.cpv_used_memory_scale).setProgress(
                    StorageUtils.usagePercent(used, total)
                )

                // In SD mode, videos and pictures go into separate Movies and Pictures subfolders
                // under one folder on the card.
                findViewById<TextView>(R.id.tv_video_path).text =
                    sdCard.path + File.separator + "Nuts Recorder" + File.separator + "Movies"
                findViewById<TextView>(R.id.tv_picture_path).text =
                    sdCard.path + File.separator + "Nuts Recorder" + File.separator + "Pictures"
            }
        }
    }

    fun showDialog(switchSavePathListener: SavePathListener) {
        // The listener must be stored before show(), because show() runs onCreate, which binds the
        // click handlers that read it.
        this.switchSavePathListener = switchSavePathListener
        this.show()
        this.setupWindow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView; Android rejects feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.initContentView()
        this.applyTheme()
        // This runs after setContentView, since it looks up views from the layout.
        this.refreshStorageInfo()
        this.bindClickListeners()
    }

    private fun initContentView() {
        this.setContentView(R.layout.dialog_save_path)
    }
}
