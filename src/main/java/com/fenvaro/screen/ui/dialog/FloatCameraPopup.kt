/*
 * Shows a centred permission prompt with a floating-window group and a camera group, hiding the
 * camera group when hasCamera is true and the floating group when hasFloat is true. The caller
 * sets both flags and the callbacks before the popup's onCreate runs, because onCreate reads the
 * flags once, wires the two buttons and then applies the theme. Authorize dismisses the popup and
 * then invokes its callback, while Cancel only dismisses. mTheme 2 gives the light palette and
 * every other value the dark one.
 */
package com.fenvaro.screen.ui.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import app.player.DrawableUtils
import com.fenvaro.screen.ui.R
import com.lxj.xpopup.core.CenterPopupView

class FloatCameraPopup(
    context: Context,
    val mTheme: Int
) : CenterPopupView(context) {
    private var cancelCallback: (() -> Unit)? = null
    private var authorizeCallback: (() -> Unit)? = null
    /**
     * This is read only in onCreate; setting it after the popup is created does not hide the
     * camera group.
     */
    var hasCamera: Boolean = false
    /**
     * Like hasCamera, this is read once in onCreate, so it has to be set before the popup shows.
     */
    var hasFloat: Boolean = false
    
    /**
     * Either callback may be null; with a null authorize callback, Authorize only dismisses.
     */
    fun setCallbacks(cancel: (() -> Unit)?, authorize: (() -> Unit)?) {
        cancelCallback = cancel
        authorizeCallback = authorize
    }

    override fun onCreate() {
        super.onCreate()

         if (hasCamera) {
             findViewById<View>(R.id.group_camera).visibility = GONE
         }
        if (hasFloat) {
            findViewById<View>(R.id.group_floating).visibility = GONE
        }

        findViewById<View>(R.id.tv_cancel).setOnClickListener { view ->
            onCancelClick(view)
        }

        findViewById<View>(R.id.tv_authorization).setOnClickListener { view ->
            onAuthorizeClick(view)
        }

        // Theming runs after the visibility changes and still styles views inside hidden groups,
        // since findViewById finds views that are GONE.
        applyTheme()
    }

    /**
     * The layout needs every id looked up in onCreate and applyTheme; a missing id makes
     * findViewById return null and the call on it throw.
     */
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_float_camera_permission
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    private fun onAuthorizeClick(view: View) {
        // The callback runs only after dismiss() has been requested, so the caller's action
        // follows the popup's close.
        dismiss()
        authorizeCallback?.invoke()
    }

    private fun applyTheme() {
        // Both icons are loaded once here and tinted in whichever branch runs; a null theme means
        // no theme attributes are applied when loading.
        val floatIcon = ResourcesCompat.getDrawable(
            resources,
            R.mipmap.ic_authorize_floating,
            null
        )
        val cameraIcon = ResourcesCompat.getDrawable(
            resources,
            R.mipmap.ic_authorize_camera,
            null
        )

        // theme 2 uses the light palette, any other value the dark one
        if (mTheme == 2) {
            findViewById<ConstraintLayout>(R.id.float_camera_permission_dialog_cl_root)
                .setBackgroundResource(R.drawable.dialog_white_bg_shape)

            findViewById<TextView>(R.id.tv_title).setTextColor(
                context.resources.getColor(R.color.app_title_color)
            )

            findViewById<View>(R.id.view_line).setBackgroundColor(
                context.resources.getColor(R.color.view_bg_color)
            )

            // Icons take the title colour, while the item titles are black and their body text
            // uses the sub-title colour.
            findViewById<ImageView>(R.id.iv_floating).setImageDrawable(
                DrawableUtils.tint(floatIcon, context.resources.getColor(R.color.app_title_color))
            )
            findViewById<TextView>(R.id.tv_floating_title).setTextColor(
                context.resources.getColor(R.color.black)
            )
            findViewById<TextView>(R.id.tv_floating_content).setTextColor(
                context.resources.getColor(R.color.app_sub_title_color)
            )

            findViewById<ImageView>(R.id.iv_camera).setImageDrawable(
                DrawableUtils.tint(cameraIcon, context.resources.getColor(R.color.app_title_color))
            )
            findViewById<TextView>(R.id.tv_camera_title).setTextColor(
                context.resources.getColor(R.color.black)
            )
            findViewById<TextView>(R.id.tv_camera_content).setTextColor(
                context.resources.getColor(R.color.app_sub_title_color)
            )

            // Only Cancel is recoloured; tv_authorization keeps the colour the layout gives it in
            // both branches.
            findViewById<TextView>(R.id.tv_cancel).setTextColor(
                context.resources.getColor(R.color.app_sub_title_color)
            )
        } else {
            // The dark branch styles the same views as the light one, view for view, with the
            // black_theme colours, so any view added to one branch needs a matching line in the
            // other.
            findViewById<ConstraintLayout>(R.id.float_camera_permission_dialog_cl_root)
                .setBackgroundResource(R.drawable.dialog_black_bg_shape)

            findViewById<TextView>(R.id.tv_title).setTextColor(
                context.resources.getColor(R.color.black_theme_big_text)
            )

            findViewById<View>(R.id.view_line).setBackgroundColor(
                context.resources.getColor(R.color.black_theme_divider)
            )

            findViewById<ImageView>(R.id.iv_floating).setImageDrawable(
                DrawableUtils.tint(floatIcon, context.resources.getColor(R.color.black_theme_icon))
            )
            findViewById<TextView>(R.id.tv_floating_title).setTextColor(
                context.resources.getColor(R.color.black_theme_big_text)
            )
            findViewById<TextView>(R.id.tv_floating_content).setTextColor(
                context.resources.getColor(R.color.black_theme_small_text)
            )

            findViewById<ImageView>(R.id.iv_camera).setImageDrawable(
                DrawableUtils.tint(cameraIcon, context.resources.getColor(R.color.black_theme_icon))
            )
            findViewById<TextView>(R.id.tv_camera_title).setTextColor(
                context.resources.getColor(R.color.black_theme_big_text)
            )
            findViewById<TextView>(R.id.tv_camera_content).setTextColor(
                context.resources.getColor(R.color.black_theme_small_text)
            )

            findViewById<TextView>(R.id.tv_cancel).setTextColor(
                context.resources.getColor(R.color.black_theme_small_text)
            )
        }
    }
}
