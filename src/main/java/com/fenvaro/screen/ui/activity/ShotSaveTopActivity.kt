/*
 * Shows a save prompt for the screenshot whose Uri is held in the companion object, in a window
 * shrunk to one pixel so only the dialogs appear. After the base class calls initPermission, the
 * theme is resolved first and then the SaveDialog opens; its four callbacks open, share, delete or
 * close the image, and any dismissal finishes the activity. A delete goes through
 * RecordVideoLoader; a recoverable security error on Android Q and later launches a system prompt,
 * and its result, arriving under request code 1001, retries the delete before finishing.
 */
package com.fenvaro.screen.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.RecoverableSecurityException
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import com.fenvaro.screen.ui.dialog.SaveDialog
import com.fenvaro.screen.ui.utils.shareVideo
import com.fenvaro.screen.ui.utils.showToast
import app.util2.AndroidUtils

class ShotSaveTopActivity : BaseActivity() {

    /**
     * Ends up 2 or 3 when the system is followed, otherwise it copies themePref as is; every value
     * other than 2 selects the night styles.
     */
    private var currentTheme = 2//主题默认白色

    /**
     * Read from the "theme" preference key, where 1 means follow the system's night mode.
     */
    private var themePref = 1//主题默认跟随系统

    /**
     * Set only when a system delete prompt has been launched, so the confirm button leaves
     * finishing to onActivityResult; it is never reset.
     */
    private var awaitingDeletePermission = false

    override fun getLayoutId(): Int {
        return R.layout.activity_request_screen_recorder_permission
    }

    companion object {
        /**
         * Static and shared by every instance, so the latest startActivity call decides which
         * image all of them use.
         */
        var imageUri: Uri? = null

        /**
         * NEW_TASK lets a non-activity context start this; launch failures are printed and
         * otherwise ignored.
         */
        fun startActivity(context: Context, uri: Uri?) {
            imageUri = uri
            val intent = Intent(context, ShotSaveTopActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        shrinkWindow()
    }

    // Shrinks the window to a 1x1 pixel at the top-left corner so only the dialog is visible
    private fun shrinkWindow() {
        window.apply {
            setGravity(Gravity.TOP or Gravity.START)
            attributes = attributes.apply {
                x = 0
                y = 0
                height = 1
                width = 1
            }
        }
    }

    override fun initPermission() {
        super.initPermission()
        // Must run before showSaveDialog, because the dialog is built with currentTheme.
        initTheme()
        showSaveDialog()
    }
    private fun initTheme() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        themePref = sharedPreferences.getInt("theme", 1) //主题设置，默认跟随系统
        // Example: preference 1 with the system in night mode gives 3 and MODE_NIGHT_YES; a stored
        // preference of 2 gives 2 and MODE_NIGHT_NO.
        currentTheme = if (themePref == 1) {//正在使用的主题
            val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            if (uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES) {
                3
            } else {
                2
            }
        } else {
            themePref
        }
        if (currentTheme == 2) {//更改当前使用的主题
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }
    private fun showSaveDialog() {
        val dialog = SaveDialog(this, currentTheme)
        dialog.setListeners({ openImage() },
            { shareImage() }, { showDeleteDialog() },
            { closeActivity() })
        // Because any dismissal finishes, the activity ends whenever the prompt goes away,
        // whichever button caused it.
        dialog.setOnDismissListener {
            finish()
        }
        dialog.showDialog()
        dialog.showThumbnail(imageUri)
    }
    private fun openImage() {
        val mediaItem = RecordVideoLoader.getImageByUri(this, imageUri)
        // When the loader finds no item for the Uri, nothing opens and the prompt stays.
        mediaItem?.let {
            val mediaItems = arrayListOf(it)
            ImagePlayActivity.launch(this, it, mediaItems)
        }

    }
    private fun shareImage() {
        shareVideo(imageUri)
    }
    private fun showDeleteDialog() {
        val deleteDialog = AlertDialog.Builder(this, if (currentTheme == 2) R.style.LightDialog else R.style.NightDialog)
                .setTitle(R.string.da)
                .setMessage(R.string.dd)
                .setPositiveButton(R.string.d_, DialogInterface.OnClickListener { dialog, which ->
                    deleteImage(imageUri)
                    // Finishes right after starting the delete, unless a system permission prompt
                    // launched from handleSecurityException is still waiting to report back.
                    if (!awaitingDeletePermission) finish()
                })
                .setNegativeButton(R.string.hm, DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }).create()
        deleteDialog.show()

        // Styled after show(), once the window exists; width is 82 percent of the screen, so 1080
        // pixels gives 885.
        deleteDialog.window?.apply {//设置样式
            val params = attributes
            params.width = (AndroidUtils.getScreenWidth() * 0.82f).toInt()
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = params
            setWindowAnimations(R.style.NullAnimationDialog)
            if (currentTheme == 2) {
                setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
            } else {
                setBackgroundDrawableResource(R.drawable.dialog_black_bg_shape)
            }
        }
    }
    private fun closeActivity() {
        finish()
    }
    private fun deleteImage(mVideoUri: Uri?) {
        // Refresh broadcasts and the success toast go out only when the loader reports true; a
        // SecurityException it meets is passed to handleSecurityException instead.
        if (RecordVideoLoader.deleteMediaFile(this, mVideoUri) {
                 handleSecurityException(it)
            }){
            val intent = Intent("action_img_delete_to_refresh")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtra("imgUri",mVideoUri))
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("image_page_delete"))

            showToast(R.string.df)
        }
    }
    private fun handleSecurityException(e: SecurityException) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only a recoverable exception can be resolved by asking the user; other Q+ failures
            // show file_not_exist, and older versions show db.
            if (e is RecoverableSecurityException) {
                val intentSender: IntentSender = e.userAction.actionIntent.intentSender
                awaitingDeletePermission = true

                with(AndroidUtils) { this@ShotSaveTopActivity.startIntentSenderFirst(intentSender) }
            } else {
                showToast(R.string.file_not_exist)

            }
        } else {
            showToast(R.string.db)

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both RESULT_OK and a refusal finish the activity; only RESULT_OK retries the delete,
        // which can now succeed and send the refresh broadcasts.
        if(requestCode==1001){
            onDeleteResult(resultCode)
            finish()
        }
    }

    private fun onDeleteResult(resultCode: Int) {
        if(resultCode==Activity.RESULT_OK){
            deleteImage(imageUri)

        }

    }


}
