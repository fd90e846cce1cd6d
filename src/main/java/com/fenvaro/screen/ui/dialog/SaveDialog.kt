/*
 * Shows a themed dialog after a capture is saved, offering play, share, delete and close actions
 * around a thumbnail. Callers register callbacks with setListeners and then call showDialog.
 * showDialog makes the dialog non-cancelable, routes the back key to close, shows it and then
 * sizes the window. Showing triggers onCreate, which sets the layout, colors the title and close
 * icon for the theme and wires one click listener to the four views. Play, share and close run
 * their callback and then dismiss, while delete runs its callback and leaves the dialog open.
 */
package com.fenvaro.screen.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.player.DrawableUtils
import app.util2.AndroidUtils
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.loadImage

/**
 * A theme of 2 selects the app title color and the white background; any other value selects the
 * black-theme colors and background.
 */
class SaveDialog(context: Context, private val theme: Int) : Dialog(context) {
    private var isActive = true

    private var onPlayClick: (() -> Unit)? = null
    private var onShareClick: (() -> Unit)? = null
    private var onDeleteClick: (() -> Unit)? = null
    private var onCloseClick: (() -> Unit)? = null

    private fun initLayout() {
        setContentView(R.layout.dialog_save)
    }

    private fun applyThemeIcons() {
        // One back-icon drawable is tinted per theme rather than using a separate asset for each.
        val ivClose = ResourcesCompat.getDrawable(
            context.getResources(),
            R.mipmap.saved_ic_back,
            null
        )
        if (this.theme == 2) {
            findViewById<TextView>(R.id.tvDialogTitle)
                .setTextColor(context.getResources().getColor(R.color.app_title_color))
            findViewById<ImageView>(R.id.ivClose).setImageDrawable(
                DrawableUtils.tint(
                    ivClose,
                    context.getResources().getColor(R.color.app_title_color)
                )
            )
        } else {
            findViewById<TextView>(R.id.tvDialogTitle)
                .setTextColor(context.getResources().getColor(R.color.black_theme_big_text))
            findViewById<ImageView>(R.id.ivClose).setImageDrawable(
                DrawableUtils.tint(
                    ivClose,
                    context.getResources().getColor(R.color.black_theme_icon)
                )
            )
        }
    }

    private fun initData() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initLayout()
        applyThemeIcons()
        initData()
        bindViews(this.context)
    }

    /**
     * Call only after showDialog, because the views exist only once onCreate has set the layout. A
     * null uri leaves the view unchanged; otherwise the image loads at the view's current size,
     * with saved_bg as the placeholder.
     */
    fun showThumbnail(uri: Uri?) {
        uri?.apply {
            findViewById<ImageView>(R.id.ivThumbnail).loadImage(
                context,
                this,
                R.mipmap.saved_bg,
                findViewById<ImageView>(R.id.ivThumbnail).width,
                findViewById<ImageView>(R.id.ivThumbnail).height
            )
        }
    }

    /**
     * Runs from onCreate after the layout is set. It hides the play overlay and replaces the title
     * with the saved-shot string.
     */
    private fun bindViews(context: Context) {
        findViewById<RelativeLayout>(R.id.play_layout).visibility = View.GONE
        findViewById<TextView>(R.id.tvDialogTitle).text =
            context.getText(R.string.shot_save_title)

        // 统一点击监听
        val clickListener = android.view.View.OnClickListener { v ->
            isActive = false
            // Clicking the content area counts as play. Callbacks are read at click time, so
            // setListeners may be called before or after the dialog is shown.
            when (v.id) {
                R.id.rlContent -> onPlayClicked()
                R.id.ivDelete -> onDeleteClicked()
                R.id.ivShare -> onShareClicked()
                R.id.ivClose -> close()
            }
        }
        findViewById<RelativeLayout>(R.id.rlContent).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.ivShare).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.ivDelete).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(clickListener)
    }

    /**
     * Runs after show(). Width is 82% of the screen, and height is 68% of that new width, because
     * inside the apply block width already holds the assigned value. A 1080 px screen gives 885 px
     * wide and 601 px high.
     */
    private fun applyWindowLayout() {
        window?.apply {
            attributes = attributes.apply {
                width = (AndroidUtils.getScreenWidth() * 0.82f).toInt()
                height = (width * 0.68f).toInt()
            }
            if (this@SaveDialog.theme == 2) {
                window?.setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
            } else {
                window?.setBackgroundDrawableResource(R.drawable.dialog_black_bg_shape)
            }
        }
    }

    fun setListeners(
        onPlay: (() -> Unit)?,
        onShare: (() -> Unit)?,
        onDelete: (() -> Unit)?,
        onCloseClick: (() -> Unit)?
    ) {
        this.onPlayClick = onPlay
        this.onShareClick = onShare
        this.onDeleteClick = onDelete
        this.onCloseClick = onCloseClick
    }

    /**
     * Unlike play and share, delete does not dismiss the dialog; dismissal is left to the caller.
     */
    private fun onDeleteClicked() {
        onDeleteClick?.invoke()
    }

    private fun onPlayClicked() {
        onPlayClick?.invoke()
        dismiss()
    }

    private fun onShareClicked() {
        onShareClick?.invoke()
        dismiss()
    }

    fun showDialog() {
        // Not cancelable, so neither back nor an outside touch dismisses the dialog on its own.
        // The key listener instead maps the back key's release to close(), which also fires
        // onCloseClick. Returning false leaves the event unconsumed.
        setCancelable(false)
        setOnKeyListener { _: DialogInterface, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                close()
            }
            return@setOnKeyListener false
        }
        show()
        applyWindowLayout()
    }

    /**
     * Shared by the close icon and the back key; the callback runs before the dismissal.
     */
    private fun close() {
        onCloseClick?.invoke()
        dismiss()
    }
}
