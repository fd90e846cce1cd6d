/*
 * Shows the post-recording dialog for one saved video over an almost invisible host window, and
 * carries out the play, share or delete choice made in it. launch starts the activity through a
 * PendingIntent. initListener reads the video Uri, and initPermission then loads its VideoInfo,
 * fills missing fields from the extras, applies the theme and opens the dialog. A delete first
 * asks for confirmation. If the platform demands user consent, awaitingDeleteConsent keeps the
 * activity open until the consent result reaches onActivityResult, which retries the delete.
 * Dismissing the main dialog ends the activity, and so does a recording start reported through
 * RecorderListener.
 */
package com.fenvaro.screen.ui.activity

import android.app.AlertDialog
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import callback.RecorderListener
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import com.fenvaro.screen.ui.dialog.SavedVideoDialog
import com.fenvaro.screen.ui.utils.showToast
import com.fenvaro.screen.ui.utils.shareVideo
import app.util2.AndroidUtils

class ShowSaveRecordDialogActivity : BaseActivity(), RecorderListener {
    private var videoUri: Uri? = null
    private var videoInfo: VideoInfo? = null
    // Theme values: 1 follows the system, 2 is light, 3 is dark
    private var themePreference = 1
    /**
     * Resolved theme, 2 or 3 after applyTheme runs; it picks the light or night styles of both
     * dialogs.
     */
    private var appliedTheme = 2
    /**
     * Set once a consent prompt for deleting has been launched, so the confirm button does not
     * finish the activity before the result comes back.
     */
    private var awaitingDeleteConsent = false

    companion object {

        /**
         * requestCode keeps separate PendingIntents apart, because extras alone do not make two
         * Intents distinct. With the same code, FLAG_UPDATE_CURRENT replaces the earlier extras,
         * and FLAG_CANCEL_CURRENT cancels the earlier PendingIntent. FLAG_ACTIVITY_NEW_TASK is
         * needed because context need not be an Activity.
         */
        fun launch(requestCode: Int, context: Context, videoUri: Uri?, resolution: String?, duration:Long?) {
            val intent = Intent(context, ShowSaveRecordDialogActivity::class.java)
            intent.putExtra("videoUri", videoUri)
            intent.putExtra("resolution", resolution)
            intent.putExtra("duration", duration)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            val pi = PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_CANCEL_CURRENT
                }
            )
            // If the PendingIntent was cancelled before it could be sent, the same Intent is
            // started directly instead.
            try {
                pi.send()
            } catch (e: PendingIntent.CanceledException) {
                e.printStackTrace()
                context.startActivity(intent)
            }

        }

    }

    override fun getLayoutId() = R.layout.activity_request_screen_recorder_permission
    /**
     * Reads videoUri, so initListener must have set it first. Missing fields come from the extras.
     * For example, a loaded duration of 0 becomes the duration extra, which is itself 0 when
     * absent.
     */
    override fun initPermission() {
        super.initPermission()
        videoInfo = RecordVideoLoader.getVideoByUri(this, videoUri)
        if (videoInfo?.resolution.isNullOrEmpty()) {
            val resolution = intent.getStringExtra("resolution")
            videoInfo?.resolution = resolution.toString()
        }
        if (videoInfo?.duration == 0L) {
            val duration = intent.getLongExtra("duration", 0)
            videoInfo?.duration = duration
        }
        applyTheme()
        showSaveDialog(videoInfo)
    }

    override fun initOther() {
        super.initOther()
        // Added here and removed in onDestroy; of the callbacks, only start() reacts, and it
        // finishes the activity.
        RecorderManager.addRecordCallback(this)
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations lets the one-pixel host window close without a transition.
        overridePendingTransition(0, 0)
    }

    override fun initListener() {
        super.initListener()
        videoUri = intent.getParcelableExtra("videoUri")
        // Without a Uri there is nothing to show, so the activity ends.
        if (videoUri == null  ) {
            finish()
        }
    }

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        setupWindowLayout()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Carries the result of the delete-consent prompt.
        if (requestCode == 1001) {
            onPermissionResult(resultCode)
        }
    }

    /**
     * On approval the delete runs again; the activity ends whether or not the user agreed.
     */
    private fun onPermissionResult(resultCode: Int) {
        if (resultCode == RESULT_OK) {
            deleteVideo(videoInfo)
        }
        finish()
    }

    /**
     * Called by deleteMediaFile when a deletion is refused. From Android Q, a
     * RecoverableSecurityException carries a system prompt that asks the user to allow the change.
     * That prompt is launched, and the flag is set so the activity waits for its result. Any other
     * refusal only shows a toast.
     */
    private fun handleSecurityException(e: SecurityException) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (e is RecoverableSecurityException) {
                val intentSender = e.userAction.actionIntent.intentSender
                awaitingDeleteConsent = true
                with(AndroidUtils) { this@ShowSaveRecordDialogActivity.startIntentSenderFirst(intentSender) }
            } else {
                showToast(R.string.file_not_exist)
            }
        } else {
            showToast(R.string.db)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        RecorderManager.removeRecordCallback(this)
    }

    /**
     * Only when deleteMediaFile returns true do receivers of the local delete action get the
     * removed VideoInfo, followed by a confirming toast.
     */
    private fun deleteVideo(info: VideoInfo?) {
        if (RecordVideoLoader.deleteMediaFile(
                this, info?.uri
            ) { handleSecurityException(it) }
        ) {
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("action_delete_to_refresh").putExtra("videoInfo", info))
            showToast(R.string.df)
        }
    }

    /** 删除确认弹窗 */
    private fun showDeleteConfirmDialog(dialog: SavedVideoDialog, info: VideoInfo?) {
        val deleteConfirmDialog = AlertDialog.Builder(
            this,
            if (appliedTheme == 2) R.style.LightDialog else R.style.NightDialog
        )
            .setTitle(R.string.da)
            .setMessage(R.string.dd)
            .setPositiveButton(
                R.string.d_,
                DialogInterface.OnClickListener { _, _ -> deleteVideo(info); if (!awaitingDeleteConsent) finish(); })
            .setNegativeButton(R.string.hm) { anotherDialog, _ -> anotherDialog.dismiss() }
            .create()

        deleteConfirmDialog.show()
        // Width and background are applied after show(), once the dialog window exists. The width
        // is 82% of the screen: for example, 1080 px gives 885 px after truncation.
        deleteConfirmDialog.window?.let {
            val lp = it.attributes
            lp.width = (AndroidUtils.getScreenWidth() * 0.82F).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = lp
            it.setWindowAnimations(R.style.NullAnimationDialog)
            if (appliedTheme == 2) {
                it.setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
            } else {
                it.setBackgroundDrawableResource(R.drawable.dialog_black_bg_shape)
            }
        }

    }

    /** 保存成功弹窗 */
    private fun showSaveDialog(info: VideoInfo?) {
        // Play and share each dismiss the dialog, and the dismiss listener then finishes the
        // activity. Delete only opens the confirmation on top of it.
        val saveDialog = SavedVideoDialog(this, appliedTheme)
        saveDialog.setActions({
            onPlayClicked(saveDialog, info)
        }, {
            onShareClicked(saveDialog, info)
        }, {
            showDeleteConfirmDialog(saveDialog, info)
        })

        saveDialog.showDialog()
        saveDialog.setVideoInfo(info)
        saveDialog.setOnDismissListener {
            onSaveDialogDismissed(it)
        }
    }

    private fun onPlayClicked(dialog: SavedVideoDialog, info: VideoInfo?) {
        // Playback starts only when info is present; the dialog is dismissed either way.
        info?.run {
            LocalBroadcastManager.getInstance(this@ShowSaveRecordDialogActivity)
                .sendBroadcast(Intent("action_click_new"))
            VideoPlayActivity.launch(this@ShowSaveRecordDialogActivity, this)
        }
        dialog.dismiss()
    }

    private fun onShareClicked(dialog: SavedVideoDialog, info: VideoInfo?) {
        shareVideo(info?.uri)
        dialog.dismiss()
    }

    private fun onSaveDialogDismissed(dialog: DialogInterface) {
        finish()
    }

    private fun applyTheme() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this@ShowSaveRecordDialogActivity)
        // Example: a stored 1 with the system in night mode gives 3, and so night mode. A stored 1
        // otherwise gives 2. Any result other than 2 selects night mode.
        themePreference = pref.getInt("theme", 1)
        var targetTheme = themePreference
        if (themePreference == 1) {
            val uiMode = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            targetTheme = when (uiMode.nightMode) {
                UiModeManager.MODE_NIGHT_YES -> 3
                else -> 2
            }
        }

        appliedTheme = targetTheme
        if (targetTheme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    // Shrinks the host window to a single pixel in the top corner so only the dialog is visible
    private fun setupWindowLayout() {
        val window = window
        window.setGravity(Gravity.START or Gravity.TOP)
        val params = window.attributes
        params.x = 0
        params.y = 0
        params.height = 1
        params.width = 1
        window.attributes = params
    }

    /**
     * Recorder events other than start are ignored here.
     */
    override fun onStopped(info: VideoInfo?) {  }

    override fun onUriReady(uri: Uri?) {  }

    /**
     * A new recording starting closes this dialog activity.
     */
    override fun start() { finish()
    }

    override fun stop(): Boolean {
        return false
    }

    override fun onResumed() {  }

    override fun onTick(durationMs: Long) {  }

    override fun onPaused() {

    }

}
