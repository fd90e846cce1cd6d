/*
 * Shows a saved video's title, duration and thumbnail with close, play, share and delete buttons
 * whose behaviour comes from callbacks. showDialog calls show(), which runs onCreate to set the
 * layout, theme colours and click handlers, and then sizes the window. setActions only stores the
 * callbacks, which are read at click time, so it can be called before or after showing.
 * setVideoInfo writes to the views immediately. Only close dismisses the dialog; play, share and
 * delete just run their callbacks.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.player.DrawableUtils
import app.util2.AndroidUtils
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.formatDuration
import com.fenvaro.screen.ui.utils.loadImage

class SavedVideoDialog(context: Context, private val theme: Int) : Dialog(context) {
    /**
     * A null callback makes its button do nothing when clicked.
     */
    private var playAction: (() -> Unit)? = null
    private var shareAction: (() -> Unit)? = null
    private var deleteAction: (() -> Unit)? = null
    private var closeAction: (() -> Unit)? = null
    /**
     * Stays null until setVideoInfo; bindVideoInfo treats null as blank title and duration and no
     * thumbnail.
     */
    private var videoInfo: VideoInfo? = null

    private fun onCloseClick() {
        // The dialog is dismissed before closeAction runs, so the callback sees it already
        // closing.
        dismiss()
        closeAction?.invoke()
    }

    private fun applyTheme() {
        // Light theme tints the back icon with the title colour; dark theme uses the dark icon
        // colour, not the text colour.
        val backIcon =
            ResourcesCompat.getDrawable(context.resources, R.mipmap.saved_ic_back, null)
        // theme 2 is the light theme
        if (theme == 2) {
            findViewById<TextView>(R.id.tvDialogTitle).setTextColor(
                context.resources.getColor(R.color.app_title_color)
            )
            findViewById<ImageView>(R.id.ivClose)
                .setImageDrawable(
                    DrawableUtils.tint(
                        backIcon,
                        context.resources.getColor(R.color.app_title_color)
                    )
                )
        } else {
            findViewById<TextView>(R.id.tvDialogTitle).setTextColor(
                context.resources.getColor(R.color.black_theme_big_text)
            )
            findViewById<ImageView>(R.id.ivClose)
                .setImageDrawable(
                    DrawableUtils.tint(
                        backIcon,
                        context.resources.getColor(R.color.black_theme_icon)
                    )
                )
        }
    }

    private fun loadThumbnail() {
        // Nothing is loaded when there is no video info or its uri is null. Otherwise saved_bg is
        // given as the placeholder, and ivThumbnail's current width and height are passed as the
        // target size.
        videoInfo?.uri?.let { uri ->
            findViewById<ImageView>(R.id.ivThumbnail).loadImage(
                context = context,
                resources = uri,
                placeholderResId = R.mipmap.saved_bg,
                width = findViewById<ImageView>(R.id.ivThumbnail).width,
                height = findViewById<ImageView>(R.id.ivThumbnail).height,
            )
        }
    }

    private fun bindClickListeners() {
        // A single listener dispatches on view id to the four handlers below.
        val clickListener: View.OnClickListener = View.OnClickListener { view ->
            when (view.id) {
                R.id.ivClose -> onCloseClick()
                R.id.ivPlayIcon -> onPlayClick()
                R.id.ivShare -> onShareClick()
                R.id.ivDelete -> onDeleteClick()
            }
        }
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.ivShare).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.ivPlayIcon).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.ivDelete).setOnClickListener(clickListener)
    }

    private fun setupViews() {
    }

    private fun setupWindow() {
        val dialogWindow = this.window
        if (dialogWindow != null) {
            val lp = dialogWindow.attributes
            // The dialog is 82% of the value returned by getScreenWidth and 68% of that tall; for
            // 1000 that gives 820 by 557.
            lp.width = (AndroidUtils.getScreenWidth() * 0.82f).toInt()
            lp.height = (lp.width * 0.68f).toInt()
            dialogWindow.attributes = lp
            if (theme == 2) {
                dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
            } else {
                dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_black_bg_shape)
            }
        }
    }

    private fun bindVideoInfo() {
        // Missing info or a missing field becomes an empty string, so the views are blanked rather
        // than keeping earlier text.
        findViewById<TextView>(R.id.tvTitle).text = videoInfo?.title ?: ""
        findViewById<TextView>(R.id.tvDuration).text = videoInfo?.duration?.formatDuration() ?: ""
        loadThumbnail()
    }

    /**
     * closeAction defaults to null, so passing only three callbacks gives a close button that just
     * dismisses.
     */
    fun setActions(
        playAction: (() -> Unit)?,
        shareAction: (() -> Unit)?,
        deleteAction: (() -> Unit)?,
        closeAction: (() -> Unit)? = null,
    ) {
        this.playAction = playAction
        this.shareAction = shareAction
        this.deleteAction = deleteAction
        this.closeAction = closeAction
    }

    fun setVideoInfo(videoInfo: VideoInfo?) {
        // findViewById only finds these views after setContentView in onCreate, which show()
        // triggers, so this needs the dialog to have been shown first.
        this.videoInfo = videoInfo
        bindVideoInfo()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The no-title feature is requested before the content view is set, the order Android
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.initContentView()
        this.applyTheme()
        this.setupViews()
        this.bindClickListeners()
    }

    fun showDialog() {
        // The window is sized after show(), once onCreate has run and the window is in use.
        this.show()
        this.setupWindow()
    }

    private fun initContentView() {
        this.setContentView(R.layout.dialog_save)
    }

    private fun onPlayClick() {
        playAction?.invoke()
    }

    private fun onShareClick() {
        shareAction?.invoke()
    }

    private fun onDeleteClick() {
        deleteAction?.invoke()
    }
}
