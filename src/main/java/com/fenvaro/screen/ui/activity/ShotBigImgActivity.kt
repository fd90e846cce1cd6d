package com.fenvaro.screen.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import androidx.lifecycle.lifecycleScope
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.base.BaseActivity
import com.fenvaro.screen.ui.dialog.ShotImageDialog
import com.fenvaro.screen.ui.view.HandPaintCanvas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.player.PlayerSettings

/**
 * Invisible host activity that exists only to show ShotBigImgDialog over whatever is on screen,
 * and hands off to ShotSaveTopActivity when closed.
 */
class ShotBigImgActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_request_screen_recorder_permission
    }

    companion object {
        /**
         * Shared through the companion because the URI is not put in the intent; a second call
         * before the dialog reads it replaces the first image.
         */
        var imageUri: Uri? = null

        fun startActivity(context: Context, uri: Uri?) {
            imageUri = uri
            val intent = Intent(context, ShotBigImgActivity::class.java)
            // Needed because the context may be a service or application context, which cannot
            // start an activity without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


    }

    override fun initPermission() {
        super.initPermission()
        showDialog()
    }

    private var shotBigImgDialog: ShotImageDialog? = null

    // The preview shows for a moment, then shrinks away and close() hands on.
    private fun showDialog() {
        val shotBigImgDialog = ShotImageDialog(this).also { shotBigImgDialog = it }
        shotBigImgDialog.display(this)
        shotBigImgDialog.showImage(imageUri)
        lifecycleScope.launch {
            delay(1500)
            shotBigImgDialog.playCloseAnimation(this@ShotBigImgActivity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        shotBigImgDialog?.dismiss()

    }

    fun close() {
        lifecycleScope.launch {
            // Short pause before deciding the next screen and finishing.
            delay(100)
            // The save prompt is opened only when the shot tip is on and no hand painting is in
            // progress; otherwise the activity just finishes.
            if (PlayerSettings.shotTipEnabled && !HandPaintCanvas.isFloatingShowing()) {
                ShotSaveTopActivity.startActivity(this@ShotBigImgActivity, imageUri)
            }
            finish()
        }
    }


}
