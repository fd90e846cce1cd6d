/*
 * Shows the save dialog for a recorded video from an invisible one-pixel activity. initListener
 * reads the "videoUri" extra and finishes at once if it is missing. initPermission queries that
 * URI for the video's row, fills in resolution and duration from the intent extras when the row
 * lacks them, and opens SaveDialog with play, share and delete actions. Dismissing the dialog
 * finishes the activity. The activity registers with RecorderManager in initOther and unregisters
 * in onDestroy, and its recorder callbacks do nothing.
 */
package com.fenvaro.screen.ui.activity

import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.util.Log
import android.app.RecoverableSecurityException
import android.content.Intent
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import callback.RecorderListener as RecordListener
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.dialog.SavedVideoDialog as SaveDialog
import com.fenvaro.screen.ui.utils.formatDuration
import com.fenvaro.screen.ui.utils.loadImage
import com.fenvaro.screen.ui.utils.shareVideo
import com.fenvaro.screen.ui.utils.showToast
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import app.util2.AndroidUtils.forEachRow as readRows
import app.util2.AndroidUtils.screenWidth
import app.util2.AndroidUtils.startIntentSenderFirst
import kotlin.jvm.internal.Ref

/**
 * Shows the save dialog of a recorded video from a 1x1 window and finishes when the dialog closes.
 */
class ShowSaveDialogActivity : BaseActivity(), RecordListener {

    override fun initListener() {
        videoUri = intent.getParcelableExtra("videoUri")
        if (videoUri == null) {
            showToast(this, R.string.fenvaro_error)
            finish()
        }
    }

    companion object {
        const val defaultFlag = 0
    }

    private var videoInfo: VideoInfo? = null
    private var videoUri: Uri? = null

    override fun getLayoutId(): Int = R.layout.activity_request_screen_recorder_permission

    override fun start() {
        finish()
    }

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        // Top-left gravity with a zero offset and a 1x1 size pins the window to the corner, so
        // only the dialog shown over it is visible.
        window.setGravity(Gravity.START or Gravity.TOP)
        val params = window.attributes
        params.x = 0
        params.y = 0
        params.height = 1
        params.width = 1
        window.attributes = params
    }

    /**
     * Passing 0, 0 turns off the exit animation, so closing the one-pixel window shows no
     * transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onTick(time: Long) {

    }

    override fun stop() = false

    override fun initPermission() {
        // The row lambda cannot assign a local val, so the result goes through this holder. It
        // stays null if the cursor is null or the block never runs.
        var videoInfoRef = Ref.ObjectRef<VideoInfo?>()
        videoInfoRef.element = null
        videoUri?.apply {
            var cursor: Cursor?
            cursor = contentResolver?.query(
                videoUri!!,
                VideoInfo.INTERNAL_PROJECTION_VIDEO,
                null,
                null,
                null
            )


            cursor?.apply {
                this.readRows {
                    // Each call overwrites the element, so only the value built by the last call
                    // is kept.
                    videoInfoRef.element = VideoInfo.create4Cursor(this@ShowSaveDialogActivity, this)
                }
            }
        }

        videoInfo = videoInfoRef.element

        // With Kotlin's nullable toString, a missing "resolution" extra is stored as the text
        // "null". If videoInfo itself is null, the safe call skips the assignment.
        if (videoInfo?.resolution.isNullOrEmpty()) {
            val stringExtra = intent.getStringExtra("resolution")
            videoInfo?.resolution = stringExtra.toString()
        }
        // A null videoInfo makes this comparison false, so the "duration" extra is read only for a
        // row that exists with zero duration.
        if (videoInfo?.duration == 0L) {
            val currentTime = intent.getLongExtra("duration", 0L)
            videoInfo?.duration = currentTime
            Log.d("zhangsan", "duration为空,新赋值的为${videoInfo?.duration}")
        }
        val saveDialog = SaveDialog(this@ShowSaveDialogActivity, 2)
        val onDeleteClickListener = {
            deleteVideo(videoInfo)
        }
        val onFullscreenPlayListener = {
            val intent = Intent(this@ShowSaveDialogActivity, VideoPlayActivity::class.java).apply {
                // The new-task flag starts the player as its own task, separate from this
                // one-pixel activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("videoInfo", videoInfo)
            }
            startActivity(intent)
        }
        val onFloatSharePlayListener: () -> Unit = {
            videoInfo?.uri?.let {
                shareVideo(it)
            }
        }
        // Arguments are passed in the order fullscreen play, share, delete.
        saveDialog.setActions(onFullscreenPlayListener, onFloatSharePlayListener, onDeleteClickListener)
        saveDialog.show()

        saveDialog.window?.apply {
            val params = attributes
            // The dialog is sized from the screen width: at 1080 px it is 864 px wide and (864 ×
            // 0.68 = 587.52) 587 px tall.
            params.width = (screenWidth * 0.8).toInt()
            params.height = (params.width * 0.68).toInt()
            attributes = params
            setBackgroundDrawableResource(R.drawable.dialog_white_bg_shape)
        }

        saveDialog.setVideoInfo(videoInfo)


        saveDialog.findViewById<TextView>(R.id.tvTitle).apply {
            text = videoInfo?.title ?: ""
        }
        saveDialog.findViewById<TextView>(R.id.tvDuration).apply {
            text = videoInfo?.let { it.duration.formatDuration() } ?: ""
        }

        videoInfo?.uri?.let { uri ->
            saveDialog.findViewById<ImageView>(R.id.ivThumbnail).apply {
                loadImage(saveDialog.context, uri, R.mipmap.saved_bg, saveDialog.findViewById<ImageView>(R.id.ivThumbnail).width, saveDialog.findViewById<ImageView>(R.id.ivThumbnail).height)
            }
        }

        saveDialog.setOnDismissListener {
            //dialog消失,当前界面finish
            finish()
        }

    }

    private val deleteRequestCode = 1001

    /**
     * Deletes the video's MediaStore entry. On success it notifies local receivers and shows a
     * toast. With no URI, or on any failure, it returns without a broadcast.
     */
    fun deleteVideo(videoInfo: VideoInfo?) {
        val uri = videoInfo?.uri
        val is_delete: Boolean = if (uri != null) {
            try {
                // delete returns the number of rows removed, and only a positive count counts as
                // deleted.
                val rows = contentResolver.delete(uri, null, null)
                rows > 0
            } catch (securityException: SecurityException) {
                // From Android 10 on, a RecoverableSecurityException carries a user action whose
                // intent sender is launched to ask for access. Any other SecurityException shows
                // file_not_exist, and older versions show R.string.db. Every branch leaves this
                // call unsuccessful.
                requiresSDK(Build.VERSION_CODES.Q,
                    { // Android 10以上
                        val recoverableSecurityException = securityException as? RecoverableSecurityException
                        if (recoverableSecurityException != null) {
                            startIntentSenderFirst(recoverableSecurityException.userAction.actionIntent.intentSender)
                        } else {
                            showToast(this, R.string.file_not_exist)
                        }
                    },
                    { // Android 10以下
                        showToast(this, R.string.db)
                    }
                )

                false
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        } else {
            false
        }
        if (is_delete) {
            // Receivers of "action_delete_to_refresh" get the deleted videoInfo to refresh their
            // lists.
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("action_delete_to_refresh").putExtra("videoInfo", videoInfo))
            showToast(this, R.string.df)
        }
    }

    override fun initOther() {
        RecorderManager.addRecordCallback(this)
    }



    override fun onStopped(videoInfo: VideoInfo?) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When request code 1001 comes back with RESULT_OK, the delete is retried with the stored
        // videoInfo.
        if (requestCode == deleteRequestCode && resultCode == RESULT_OK) {
            deleteVideo(videoInfo)
        }
    }

    override fun onResumed() {

    }

    override fun onUriReady(uri: Uri?) {}

    override fun onPaused() {

    }

    override fun onDestroy() {
        super.onDestroy()
        // This undoes the registration made in initOther.
        RecorderManager.removeRecordCallback(this)
    }
}

/** Runs the first block from the given API level on, the second below it. */
private inline fun requiresSDK(api: Int, from: () -> Unit, below: () -> Unit) =
    if (Build.VERSION.SDK_INT >= api) from() else below()
