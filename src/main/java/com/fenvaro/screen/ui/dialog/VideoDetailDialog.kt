/*
 * Shows read-only details of one recorded video or screenshot: path, date, weekday with time of
 * day, file size and resolution. showDialog displays it, which runs onCreate to inflate the layout
 * and color the text by themeMode. setVideoInfo or setImageInfo then fills the fields. Because
 * those setters look views up in the inflated layout, they must be called after showDialog. The
 * only action is the OK text, which dismisses the dialog.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.formatDate
import com.fenvaro.screen.ui.utils.formatFileSize
import com.fenvaro.screen.ui.utils.formatTimeOfDay
import com.fenvaro.screen.ui.utils.formatWeekday
import app.util2.AndroidUtils

class VideoDetailDialog(
    context: Context,
    private val themeMode: Int
) : Dialog(context) {

    /**
     * Each setter stores only its own type, so after a video then an image both fields can be
     * non-null.
     */
    private var videoInfo: VideoInfo? = null
    private var imageInfo: ImageInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requested before setContentLayout, since window features must be set before any content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentLayout()
        initTheme()
        initEmpty()
        initListener()
    }

    private fun setContentLayout() {
        setContentView(R.layout.dialog_video_detail)
    }

    private fun initEmpty() {

    }

    private fun initTheme() {
        // themeMode 2 selects the app_title and app_sub_title colors, and any other value selects
        // the black_theme ones. Title, date and path get the larger-text color; time, size and
        // resolution get the smaller.
        if (themeMode == 2) {
            findViewById<TextView>(R.id.tvTitle).setTextColor(
                context.resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<TextView>(R.id.tvDate).setTextColor(
                context.resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<TextView>(R.id.tvTime).setTextColor(
                context.resources.getColor(
                    R.color.app_sub_title_color
                )
            )
            findViewById<TextView>(R.id.tvPath).setTextColor(
                context.resources.getColor(
                    R.color.app_title_color
                )
            )
            findViewById<TextView>(R.id.tvSize).setTextColor(
                context.resources.getColor(
                    R.color.app_sub_title_color
                )
            )
            findViewById<TextView>(R.id.tvDefine).setTextColor(
                context.resources.getColor(
                    R.color.app_sub_title_color
                )
            )
        } else {
            findViewById<TextView>(R.id.tvTitle).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<TextView>(R.id.tvDate).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<TextView>(R.id.tvTime).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_small_text
                )
            )
            findViewById<TextView>(R.id.tvPath).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_big_text
                )
            )
            findViewById<TextView>(R.id.tvSize).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_small_text
                )
            )
            findViewById<TextView>(R.id.tvDefine).setTextColor(
                context.resources.getColor(
                    R.color.black_theme_small_text
                )
            )
        }
    }

    private fun initListener() {
        // Only the OK text is registered below, so this when has a single live branch.
        val onClickListener = View.OnClickListener {
            when (it.id) {
                R.id.tvInfoOk -> {
                    // 确定 销毁弹窗
                    dismiss()
                }
            }
        }

        findViewById<TextView>(R.id.tvInfoOk).setOnClickListener(onClickListener)
    }

    fun showDialog() {
        show()
        window?.let {
            val layoutParams = it.attributes
            // Sized after show() to 82% of screen width with height wrapping the content, so 720
            // px gives 590 (590.4 truncated). The background drawable follows the same themeMode 2
            // test as initTheme.
            layoutParams.width = (AndroidUtils.getScreenWidth() * 0.82f).toInt()
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = layoutParams
            if (themeMode == 2) {
                it.setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
            } else {
                it.setBackgroundDrawableResource(R.drawable.dialog_black_bg_shape)
            }
        }
    }

    /**
     * Null input is tolerated. Path and resolution receive null text, while date and size fall
     * back to empty strings. tvTime joins weekday and time of day with a comma, so a null
     * videoInfo shows just ",". The image view is left as it is.
     */
    fun setVideoInfo(videoInfo: VideoInfo?) {
        this.videoInfo = videoInfo
        findViewById<TextView>(R.id.tvPath).text = videoInfo?.path
        findViewById<TextView>(R.id.tvDate).text = videoInfo?.let { it.lastModified.formatDate() } ?: ""
        findViewById<TextView>(R.id.tvTime).text =
            ((videoInfo?.let { it.lastModified.formatWeekday() } ?: "") + "," + (videoInfo?.let {
                it.lastModified.formatTimeOfDay()
            } ?: ""))
        findViewById<TextView>(R.id.tvSize).text = videoInfo?.let { it.size.formatFileSize() } ?: ""
        findViewById<TextView>(R.id.tvDefine).text = videoInfo?.resolution

    }

    /**
     * Fills the same views as setVideoInfo but reads imagePath, and also switches the icon to the
     * screenshot details resource. A null imageInfo yields the same empty fields and lone "," as
     * the video case.
     */
    fun setImageInfo(imageInfo: ImageInfo?) {
        this.imageInfo = imageInfo
        findViewById<ImageView>(R.id.ivInfo).setImageResource(R.mipmap.screenshot_details_record_position)
        findViewById<TextView>(R.id.tvPath).text = imageInfo?.imagePath
        findViewById<TextView>(R.id.tvDate).text = imageInfo?.let { it.lastModified.formatDate() } ?: ""
        findViewById<TextView>(R.id.tvTime).text =
            ((imageInfo?.let { it.lastModified.formatWeekday() } ?: "") + "," + (imageInfo?.let {
                it.lastModified.formatTimeOfDay()
            } ?: ""))
        findViewById<TextView>(R.id.tvSize).text = imageInfo?.let { it.size.formatFileSize() } ?: ""
        findViewById<TextView>(R.id.tvDefine).text = imageInfo?.resolution
    }
}
