/*
 * Shows one ImageItem full screen. createContentView inflates the binding, fills the toolbar title
 * and loads item.uri into the image view with Glide. The navigation icon, the confirm menu item
 * and any view wired to the binding's click listener all just dismiss. The dialog adds itself as
 * an observer of its own lifecycle in onStart and removes itself in onStop and dismiss. onStop
 * also drops the binding, so it is held only between onCreate and onStop.
 */
package com.fenvaro.videotoolui.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ext.isFastClick
import uiutils.StatusBarHelper
import com.bumptech.glide.Glide
import com.fenvaro.videotoolbase.data.ImageItem
import com.fenvaro.videotoolui.R
import log.LogUtil
import databinding.ImageDialogBinding
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy

class ImageDialog(
    context: Context,
    private val item: ImageItem,
    listener: ItemListener?
) : AppCompatDialog(context, R.style.AppcompatDialog),
    View.OnClickListener,
    Toolbar.OnMenuItemClickListener,
    LifecycleEventObserver {

    private var binding: ImageDialogBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate")
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val contentView = createContentView()
        setContentView(contentView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        setOnCancelListener(::onCancelDialog)

        // Window setup runs after setContentView. The insets controller then picks dark or light
        // status bar icons from the main_theme_light resource.
        StatusBarHelper.setupDialogWindow(this, window)
        WindowCompat.getInsetsController(window!!, window!!.decorView).apply {
            isAppearanceLightStatusBars = context.resources.getBoolean(R.bool.main_theme_light)
        }

        window?.apply {
            val layoutParams = attributes.apply {
                // A dim amount of 0 leaves whatever is behind the dialog undimmed.
                dimAmount = 0f
            }
            attributes = layoutParams
        }
    }

    private fun createContentView(): View {
        val binding: ImageDialogBinding = ImageDialogBinding.inflate(
            LayoutInflater.from(context),
            null,
            false
        )
        binding.setClickListener(this)
        binding.toolbar.isActivated = true
        binding.toolbar.setNavigationOnClickListener(::onNavigationClick)
        binding.titleView.text = item.title
        // Selecting the title lets it scroll as a marquee when the layout gives it marquee
        // ellipsizing.
        binding.titleView.isSelected = true
        binding.toolbar.setOnMenuItemClickListener(this)

        // fitCenter scales the image to fit inside the view. The FIT_CENTER downsample strategy
        // decodes the bitmap near that size instead of at full resolution.
        Glide.with(binding.imageView.context)
            .load(item.uri)
            .fitCenter()
            .downsample(DownsampleStrategy.FIT_CENTER)
            .into(binding.imageView)
        this.binding = binding
        return binding.root
    }

    private fun onNavigationClick(view: View) {
        if (view.isFastClick()) {
            return
        }
        dismiss()
    }

    private fun onCancelDialog(di: DialogInterface) {
    }

    /**
     * onStop also removes the observer, and removing an observer that is not registered has no
     * effect.
     */
    override fun dismiss() {
        super.dismiss()
        removeLifecycleObserver()
    }

    override fun onStart() {
        super.onStart()
        addLifecycleObserver()
    }

    override fun onStop() {
        super.onStop()
        removeLifecycleObserver()
        binding = null
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    }

    fun addLifecycleObserver() {
        lifecycle.addObserver(this)
    }

    fun removeLifecycleObserver() {
        lifecycle.removeObserver(this)
    }

    override fun onClick(v: View) {
        if (v.isFastClick()) {
            return
        }
        dismiss()
    }

    /**
     * Always returns true, so every menu item counts as handled, though only action_confirm does
     * anything.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_confirm -> {
                dismiss()
            }
        }
        return true
    }

    interface ItemListener

    companion object {
        private const val TAG = "ImageDialog"
    }
}
