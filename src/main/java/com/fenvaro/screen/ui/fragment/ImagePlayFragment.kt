/*
 * Shows one image in a zoomable view and carries out the actions the host offers for it: casting,
 * sharing, toggling selection, showing details and deleting. newInstance stores the ImageInfo in
 * the arguments, and initArguments reads it back, finishing the activity if it is missing.
 * initListener then registers the result launcher, resolves the theme and loads the image, and
 * initAfterView wires the tap that shows the host's cover. The resolved currentTheme picks light
 * or dark styling for the dialogs. A successful delete is announced by a local broadcast, and the
 * activity then finishes with a refresh result.
 */
package com.fenvaro.screen.ui.fragment

import android.app.Activity
import android.app.AlertDialog
import android.app.RecoverableSecurityException
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.player.ImageSelectionManager
import app.util2.AndroidUtils
import recorder.RecorderController
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.ImagePlayActivity
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.screen.ui.base.BaseFragment
import com.fenvaro.screen.ui.dialog.VideoDetailDialog
import com.fenvaro.screen.ui.utils.loadImage
import com.fenvaro.screen.ui.utils.shareVideo
import com.fenvaro.screen.ui.utils.showToast
import com.fenvaro.ui.cast.SimpleCast
import com.github.chrisbanes.photoview.PhotoView
import launcher.ResultLauncher

class ImagePlayFragment : BaseFragment() {
    companion object {
        private val TAG = ImagePlayFragment::class.java.simpleName

        /**
         * The keys "imageInfo" and "isSelect" written here are the ones initArguments reads back.
         */
        fun newInstance(imageInfo: ImageInfo, isSelect: Boolean): ImagePlayFragment {
            val f = ImagePlayFragment()
            val bundle = Bundle()
            bundle.putParcelable("imageInfo", imageInfo)
            bundle.putBoolean("isSelect", isSelect)
            f.arguments = bundle
            return f
        }
    }

    private var imageInfo: ImageInfo? = null

    private lateinit var registerActivityForResult: ResultLauncher<Intent, ActivityResult>

    /**
     * themeSetting is the stored preference, where 1 means follow the system. currentTheme is the
     * resolved value, 2 for light and 3 for dark, and it starts as light.
     */
    private var themeSetting = 1
    private var currentTheme = 2

    private var isSelect = false

    override fun initArguments() {
        super.initArguments()
        val bundle = arguments
        imageInfo = bundle?.getParcelable("imageInfo")
        isSelect = bundle != null && bundle.getBoolean("isSelect", false)
        // With no image there is nothing to show, so the user gets a toast and the host activity
        // finishes.
        if (imageInfo == null) {
            context?.let { it.showToast(R.string.e9) }
            activity?.finish()
        }
    }

    private fun loadTheme() {
        // 初始化主题
        themeSetting = PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 1)
        // For example, setting 1 with the system in night mode yields 3, while a stored 2 or 3 is
        // used as is. If context is null under setting 1, currentTheme keeps its default of 2.
        if (themeSetting == 1) {
            context?.apply {
                val uiModeManager =
                    getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                currentTheme =
                    if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
                        3 // 系统为深色模式
                    } else {
                        2 // 系统为浅色模式
                    }
            }
        } else {
            currentTheme = themeSetting
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_image_play
    }

    override fun initListener() {
        super.initListener()
        // Registered here, before any click can happen, because shareImage passes this lateinit
        // launcher to the cast call.
        registerActivityForResult = ResultLauncher.register(this)
        loadTheme()
        // Loads at the view's current size with saved_bg as the placeholder; nothing loads if
        // imageInfo or context is null.
        imageInfo?.apply {
            context?.let { context ->
                requireView().findViewById<PhotoView>(R.id.simpleImageView).loadImage(
                    context,
                    imageUri,
                    R.mipmap.saved_bg,
                    requireView().findViewById<PhotoView>(R.id.simpleImageView).width,
                    requireView().findViewById<PhotoView>(R.id.simpleImageView).height
                )
            }
        }
    }

    override fun initAfterView() {
        super.initAfterView()
        val clickListener = View.OnClickListener { v ->
            when (v.id) {
                R.id.simpleImageView -> openFullScreen()
            }
        }
        requireView().findViewById<PhotoView>(R.id.simpleImageView).setOnClickListener(clickListener)
    }

    override fun onPause() {
        super.onPause()
    }


    /**
     * Acts only when the host is ImagePlayActivity; with any other host the tap does nothing.
     */
    private fun openFullScreen() {
        (activity as? ImagePlayActivity)?.apply {
            setCoverVisible()
        }
    }

    /**
     * 投屏图片
     */
    fun shareImage() {
        activity?.also {
            // The host is cast to AppCompatActivity for SimpleCast, and the image is passed by its
            // file path rather than its uri.
            val activity = it as AppCompatActivity
            imageInfo?.let { image ->
                SimpleCast.castImage(
                    activity,
                    registerActivityForResult,
                    image.imagePath
                )
            }
        }
    }

    fun toggleFavorite() {
        imageInfo?.apply {
            // Flips membership in ImageSelectionManager according to the image's current
            // isSelected flag.
            if (isSelected) {
                ImageSelectionManager.removeImage(this)
            } else {
                ImageSelectionManager.addImage(this)
            }
        }
    }

    /**
     * 分享图片
     */
    fun showInFolder() {
        activity?.also {
            // Hands the content uri, which may be null, to the shareVideo helper on the host
            // activity.
            it.shareVideo(imageInfo?.imageUri)
        }
    }

    /**
     * 显示信息
     */
    fun showInfoDialog() {
        activity?.also {
            // Info without a resolution is reloaded from its uri, and the reloaded object replaces
            // imageInfo for later calls as well.
            if (imageInfo?.resolution.isNullOrEmpty()) {
                imageInfo = RecordVideoLoader.getImageByUri(it, imageInfo?.imageUri)
            }
            // The dialog receives the resolved theme, and it is given the image info only after it
            // is shown.
            val imageDetailDialog = VideoDetailDialog(it, currentTheme)
            imageDetailDialog.showDialog()
            imageDetailDialog.setImageInfo(imageInfo)
        }
    }

    /**
     * 显示删除对话框
     */
    fun showDeleteDialog() {
        activity?.also {
            // currentTheme 2 picks the light style; 3 or any other value picks the night style.
            val builder = AlertDialog.Builder(
                it, if (currentTheme == 2) //  浅色
                    R.style.LightDialog
                else  // 深色
                    R.style.NightDialog
            )
            builder.setTitle(R.string.da)
                .setMessage(R.string.dd)
                .setPositiveButton(
                    R.string.d_
                ) { dialog, _ ->
                    deleteImage(
                        it,
                        imageInfo?.imageUri
                    )
                    // Dismisses after deleteImage returns; on success the activity is already
                    // finishing by then.
                    dialog.dismiss()
                }
                .setNegativeButton(
                    R.string.hm,
                    DialogInterface.OnClickListener { dialog: DialogInterface?, _: Int -> dialog?.dismiss() })
            val dialog = builder.create()
            dialog.show()
        }
    }

    fun finishWithResult(refresh: Boolean) {
        activity?.apply {
            // Writes the flag into the activity's own launch intent and returns that intent as the
            // OK result, then finishes with a zoom-out exit transition. If no recorder listener is
            // registered, MainActivity is also started.
            intent.putExtra("refresh", refresh)
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(0, R.anim.zoom_out)
            if (RecorderController.getRecorderListener() == null) {
                MainActivity.start(this)
            }
        }
    }

    fun deleteImage(
        context: FragmentActivity,
        uri: Uri?
    ) {
        // onDeleted runs only when deleteMediaFile returns true; the lambda handles its errors. On
        // Android 10 and later, a RecoverableSecurityException carries a system prompt for the
        // user, which is launched through AndroidUtils, and other errors report a missing file.
        // Older versions show the db string instead.
        if (RecordVideoLoader.deleteMediaFile(context, uri) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (it is RecoverableSecurityException) {
                        val intentSender = it.userAction.actionIntent.intentSender
                        activity?.let {
                            with(AndroidUtils) { it.startIntentSenderFirst(intentSender) }
                        }
                    } else {
                        this@ImagePlayFragment.context?.let { it.showToast(R.string.file_not_exist) }
                    }
                } else {
                    this@ImagePlayFragment.context?.let { it.showToast(R.string.db) }
                }
            })
            onDeleted(context)
    }

    /**
     * Shows a toast, sends a local "image_page_delete" broadcast to listeners in this process,
     * then finishes with refresh set to true.
     */
    private fun onDeleted(context: Context) {
        context.showToast(R.string.df)
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("image_page_delete"))
        finishWithResult(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
