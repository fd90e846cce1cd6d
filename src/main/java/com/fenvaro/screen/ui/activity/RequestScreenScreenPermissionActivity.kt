/*
 * Provides an invisible 1x1 activity that starts the screen-recording flow once its base class
 * reports the recorder service as bound. launch checks storage permission, stores the request code
 * in a static companion field and starts the activity through a PendingIntent, falling back to
 * startActivity. onServiceBound registers the activity as a RecorderListener and calls
 * startScreenRecordFlow with the stored code, unless a recording is already running unpaused. Any
 * activity result finishes it with no exit animation.
 */
package com.fenvaro.screen.ui.activity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import callback.RecorderListener
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseServiceActivity
import com.fenvaro.screen.ui.utils.hasStoragePermission
import com.fenvaro.screen.ui.utils.showToast
import recorder.RecorderController

class RequestScreenScreenPermissionActivity : BaseServiceActivity(),
    RecorderListener {

    companion object {
        /**
         * This is process-wide and holds only the code from the latest launch; onServiceBound
         * reads it, so a second launch before binding overwrites the first.
         */
        private var requestCode: Int = 0

        fun storeRequestCode(requestCode: Int){
            Companion.requestCode = requestCode
        }

        fun launch(context: Context, requestCode: Int) {
            Log.d("devuser", "startRequestScreenScreenPermissionActivity")
            // Without storage permission nothing is started; only a toast is shown.
            if (hasStoragePermission(context)) {
                this.storeRequestCode(requestCode)
                val intent = Intent(context, RequestScreenScreenPermissionActivity::class.java)
                // NEW_TASK lets a non-activity context start it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // From Android 12 (S) a mutability flag is required, so FLAG_IMMUTABLE is passed
                // there. If sending fails with CanceledException, the same intent is started
                // directly.
                val pendingIntent = PendingIntent.getActivity(
                    context, requestCode, intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
                )
                try {
                    pendingIntent.send()
                } catch (e: PendingIntent.CanceledException) {
                    e.printStackTrace()
                    context.startActivity(intent)
                }
            } else {
                context.showToast(R.string.request_storage_permission)
            }
        }
    }

    /**
     * Shrinks the window to 1x1 px at the top-left so the activity is not visible while it runs
     * the permission flow.
     */
    private fun hideWindow() {
        val window = this.window
        window.setGravity(Gravity.LEFT or Gravity.TOP)
        val layoutParams = window.attributes
        layoutParams.x = 0
        layoutParams.y = 0
        layoutParams.height = 1
        layoutParams.width = 1
        window.attributes = layoutParams
    }

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        hideWindow()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_request_screen_recorder_permission
    }

    override fun onPaused() {
    }

    override fun onTick(durationMs: Long) {
    }

    override fun onStopped(info: VideoInfo?) {
    }

    override fun onUriReady(uri: Uri?) {
    }

    override fun onResumed() {
    }

    override fun start() {
    }

    override fun onServiceBound() {
        RecorderController.addListener(this)
        // The flow starts when there is no recording, or when a recording is paused. It is skipped
        // only while recording and not paused.
        if (!RecorderController.isRecording() || RecorderController.isPaused()) {
            startScreenRecordFlow(requestCode)
        }
    }

    override fun stop(): Boolean {
        return true
    }

    override fun finish() {
        super.finish()
        // Passing 0, 0 right after finish removes the exit transition, so closing the invisible
        // window shows no animation.
        this.overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Finishes for every request code and result, whether or not the permission was granted.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent can reach this activity without passing through launch, so storage permission
        // is checked again here.
        if (!hasStoragePermission(this)) {
            this.showToast(R.string.request_storage_permission)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        RecorderManager.removeRecordCallback(this)
        // Removes the listener added in onServiceBound.
        RecorderController.removeListener(this)
    }
}
