/*
 * Shows a two-column grid of video sizes: the original size first, then each common size from
 * resources for which the original's fitsWithin check passes. Tapping a size reports it to the
 * outer listener and closes the dialog, while navigation, back press or an outside touch report
 * onCancel. The dialog is itself the RatioListener given to the adapter, so adapter callbacks pass
 * through it before reaching the outer listener. The size list must be built before
 * createContentView runs, because the adapter is created from it there.
 */
package com.fenvaro.videotoolui.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import ext.isFastClick
import uiutils.StatusBarHelper
import com.fenvaro.videotoolui.R
import log.LogUtil
import util.VideoSize
import databinding.RatioDialogBinding
import adapter.RatioAdapter
import adapter.RatioListener

class RatioDialog(
    context: Context,
    private val originSize: VideoSize,
    private val currentSize: VideoSize,
    private val listener: RatioListener?
) :
    AppCompatDialog(context, R.style.AppcompatDialog),
    View.OnClickListener, RatioListener, Toolbar.OnMenuItemClickListener {

    private lateinit var binding: RatioDialogBinding
    /**
     * Set in onCreate before the content view is built, and read only when the adapter is created.
     */
    private lateinit var supporteds: List<VideoSize>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate")
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        supporteds = buildSizeList(context, originSize)
        setContentView(
            createContentView(),
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.resources.getDimensionPixelSize(R.dimen.dlg_ratio_selected_height)
            )
        )
        // Runs on back press or outside touch, both enabled above; the dialog is already closing,
        // so only the listener is told.
        setOnCancelListener(this@RatioDialog::onCancelClick)
        StatusBarHelper.setupDialogWindow(this, window)
        window?.let {
            it.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    private fun createContentView(): View {
        val layoutInflater = LayoutInflater.from(context)
        val dialogRouter = RatioDialogBinding.inflate(layoutInflater, null, false)
        dialogRouter.clickListener = this
        dialogRouter.toolbar.isActivated = true
        dialogRouter.toolbar.setNavigationOnClickListener(this@RatioDialog::onNavigationClick)
        dialogRouter.toolbar.setOnMenuItemClickListener(this@RatioDialog)
        dialogRouter.ratioList.layoutManager = GridLayoutManager(context, 2)
        dialogRouter.ratioList.adapter = RatioAdapter(supporteds, currentSize, this)
        binding = dialogRouter
        return dialogRouter.root
    }

    /**
     * Ignores rapid repeat taps. A plain dismiss doesn't trigger the cancel listener, so onCancel
     * is called here directly.
     */
    private fun onNavigationClick(view: View) {
        if (view.isFastClick()) return
        onCancel()
        dismiss()
    }

    private fun onCancelClick(di: DialogInterface) {
        onCancel()
    }

    override fun onClick(v: View?) {
        if (v.isFastClick()) return
    }

    /**
     * Confirm only closes the dialog and reports no size, so a choice reaches the listener only
     * through onSizeSelected. Every item is reported as handled.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_confirm -> {
                dismiss()
                true
            }

            else -> true
        }
    }

    override fun onCancel() {
        listener?.onCancel()
    }

    /**
     * Called by the adapter when a size is tapped; the choice is forwarded at once and the dialog
     * closes.
     */
    override fun onSizeSelected(sizeEntry: VideoSize) {
        listener?.onSizeSelected(sizeEntry)
        dismiss()
    }

    /**
     * The result starts with max and then keeps resource order; entries equal to max are skipped
     * so it appears only once. The !! relies on fitsWithin never accepting a null parse result.
     */
    fun buildSizeList(context: Context, max: VideoSize): List<VideoSize> {
        val result = mutableListOf<VideoSize>()

        result += max // <- original size is in the list too

        val commonSizes: Array<String> =
            context.resources.getStringArray(R.array.common_video_size)
        for (str in commonSizes) {
            val x = VideoSize.parse(str)
            if (max.fitsWithin(x) && max != x) {
                result += x!!
            }
        }
        return result
    }

    companion object {
        private const val TAG = "MusicStoreDialog"
    }
}
