/*
 * Runs the screen recorder's background control service. On creation it publishes the current
 * record state, starts or stops shake detection from settings, and registers a receiver that turns
 * app broadcast action strings into service methods. Most of those methods delegate to the inner
 * binder, which drives RecorderManager, shows or hides the floating windows, and is also the
 * recorder's listener, so recorder events come back through it into RecordStateSender. A
 * screenshot request goes through notifyPermission(true), then
 * requestScreenRecorderPermissionResult with the canvas flag, then a RecordingSession capture, and
 * ends in addBitmapToAlbum writing to MediaStore or to an SD-card file. Orientation changes re-lay
 * out every floating component.
 */
package com.fenvaro.screen.ui.service

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.media.SoundPool
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.fenvaro.screen.library.R as LibraryR
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.CameraXActivity
import com.fenvaro.screen.ui.activity.FloatPaintActivity
import com.fenvaro.screen.ui.activity.FloatPermissionActivity
import com.fenvaro.screen.ui.activity.MainActivity
import com.fenvaro.screen.ui.activity.RequestScreenScreenPermissionActivity
import com.fenvaro.screen.ui.activity.ShotBigImgActivity
import com.fenvaro.screen.ui.activity.ShowSaveRecordDialogActivity
import com.fenvaro.screen.ui.activity.ShowShakeDialogActivity
import com.fenvaro.screen.ui.manager.CountDownWindowManager
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.manager.FloatWindowManager
import com.fenvaro.screen.ui.view.CameraFloatManager
import com.fenvaro.screen.ui.view.HandPaintBallManager
import com.fenvaro.screen.ui.view.HandPaintCanvas
import app.floatwindow2.FloatWindowManager2
import app.player.BroadcastSender
import app.player.OrientationHelper
import app.player.PlayerSettings
import common.RecordStateSender
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import callback.RecorderListener
import listener.SensorCallback
import kotlinx.coroutines.Dispatchers
import permission.OverlayPermission
import app.util2.AndroidUtils
import utils.RecordingSession
import app.util2.SettingsManager
import app.util2.ShakeDetector

/**
 * Implements SensorCallback so ShakeDetector can call onShake on this instance directly.
 */
class ScreenRecorderService : Service(), SensorCallback {

    companion object {
        /** exitApp ends the process; inside a test JVM (Robolectric) it must not. */
        private val isTestJvm = Build.FINGERPRINT == "robolectric"
        private val TAG = ScreenRecorderService::class.java.simpleName
        private var lastCommand = 0
        /**
         * Binder listener callbacks store the latest recorder event value here. It lives in the
         * companion, so it is shared by the whole process rather than by one service instance.
         */
        fun setCommand(command: Int) {
            lastCommand = command
        }
    }

    /**
     * Built once with this service, so every onBind returns the same binder, and receiver-driven
     * actions act on the same recorder state that bound clients see.
     */
    private val binder = ScreenRecorderBinder(this)

    /**
     * The context may be null because it comes from the receiver. FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from a non-activity context.
     */
    private fun startHome(context: Context?) {
        context?.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Each recording action first broadcasts shake_dialog_close, so a dialog opened by onShake is
     * told to close before the binder changes the recorder state.
     */
    private fun resumeRecording() {
        BroadcastSender.send(this, Intent("shake_dialog_close"))
        binder.resumeRecording()
    }

    private fun startRecording() {
        BroadcastSender.send(this, Intent("shake_dialog_close"))
        binder.startScreenRecordingFloat()
    }

    private fun stopRecording() {
        BroadcastSender.send(this, Intent("shake_dialog_close"))
        binder.stopRecording()
    }


    /**
     * Closes the camera float only when it is showing and not forced. In every other case it
     * launches CameraXActivity, so open_streaming (forceOpen = true) launches it even while the
     * float is already visible.
     */
    private fun toggleCamera(forceOpen: Boolean = false) {
        if (CameraFloatManager.isShowing() && !forceOpen) {
            CameraFloatManager.getOrCreateInstance().closeCamera()
            return
        }
        CameraXActivity.start(this)
    }

    private fun requestFloatPermission() {
        FloatPermissionActivity.start(
            applicationContext,
            1
        )
    }


    /**
     * Toggles the paint overlay. An open canvas is closed, an existing overlay permission opens it
     * directly on the application context, and without that permission it hands off to
     * FloatPaintActivity.
     */
    private fun togglePaint() {
        if (HandPaintCanvas.isFloatingShowing()) {
            HandPaintCanvas.getOrCreate().close()
        } else if (OverlayPermission.hasPermission(this)) {
            val handPaintCanvas = HandPaintCanvas.getOrCreate()
            handPaintCanvas.open(applicationContext)
        } else {
            FloatPaintActivity.start(this)
        }
    }

    private fun showShotBall() {
        binder.showShotBall()
    }

    /**
     * Target for actions that need no work here, including the configuration-change action,
     * because orientation is handled in onConfigurationChanged instead.
     */
    private fun placeholder() {
        //Do nothing
    }


    /**
     * Starts as portrait, so the first portrait configuration does nothing, while the first
     * landscape one runs applyLandscapeLayout. showShotBall reads this field through
     * getOrientation.
     */
    private var lastOrientation = Configuration.ORIENTATION_PORTRAIT

    /**
     * Pushes the portrait orientation into every floating component in turn: orientation helper,
     * float windows, shot-ball layouts, camera float, paint canvas and paint ball.
     */
    private fun applyPortraitLayout() {
        OrientationHelper.setOrientation(Configuration.ORIENTATION_PORTRAIT)
        FloatWindowManager.resetPortrait()
        FloatShotBallWindowManager.restoreLayoutsSize()
        CameraFloatManager.getOrCreateInstance().updateRotation(Configuration.ORIENTATION_PORTRAIT)
        val canvas = HandPaintCanvas.getOrCreate()
        canvas.setOrientation(Configuration.ORIENTATION_PORTRAIT, applicationContext)
        HandPaintBallManager.getOrCreateInstance()
            .updateRotation(Configuration.ORIENTATION_PORTRAIT)
    }


    /**
     * Holds the service weakly, so the registered receiver does not keep a destroyed service
     * alive. Once the service is collected, every action is dropped.
     */
    private class ServiceActionReceiver(service: ScreenRecorderService) : BroadcastReceiver() {

        private val serviceRef = WeakReference(service)

        // Collapses the notification shade through the hidden StatusBarManager API
        @SuppressLint("WrongConstant")
        fun collapseStatusBar(context: Context?) {
            // A null context skips the collapse. Reflection failures are caught and printed, so a
            // missing method never stops the action dispatch that follows.
            if (context != null) {
                try {
                    val statusBarManager = context.getSystemService("statusbar")
                    statusBarManager!!.javaClass.getMethod("collapsePanels").invoke(statusBarManager)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            val service = serviceRef.get()
            if (service != null && intent != null) {
                // The shade is collapsed before every recognised delivery, including the
                // configuration-change action, so an action tapped from the notification takes
                // effect with the panel closed.
                collapseStatusBar(context)
                when (intent.action) {
                    Intent.ACTION_CONFIGURATION_CHANGED -> service.placeholder()
                    "setting_action_shake_change" -> service.refreshShakeDetector()
                    "notify_change_streaming" -> service.syncState()
                    "more_setting" -> service.requestFloatPermission()
                    "notify_exit" -> service.exitApp()
                    "notify_start_home_activity" -> service.startHome(context)
                    "notify_screen_record_start" -> service.startRecording()
                    "notify_screen_record_pause" -> service.pauseRecording()
                    "notify_screen_record_stop" -> service.stopRecording()
                    "notify_screen_open_shot" -> service.showShotBall()
                    "notify_screen_record_resume" -> service.resumeRecording()
                    "notify_screen_record_permission" -> service.notifyPermission()
                    "notify_streaming_permission" -> service.toggleCamera()
                    "notify_paint_permission" -> service.togglePaint()
                    "notify_screen_shot_permission2" -> service.notifyPermission(true)
                    "open_streaming" -> service.toggleCamera(true)
                    else -> service.placeholder()
                }
            }
        }


    }


    /**
     * Landscape counterpart of applyPortraitLayout. Each component gets the same value, and the
     * shot-ball layouts are expanded to full screen instead of restored.
     */
    private fun applyLandscapeLayout() {
        OrientationHelper.setOrientation(0)
        FloatWindowManager.resetLandscape()
        FloatShotBallWindowManager.expandLayoutsFullScreen()
        CameraFloatManager.getOrCreateInstance().updateRotation(0)
        val canvas = HandPaintCanvas.getOrCreate()
        canvas.setOrientation(0, applicationContext)
        HandPaintBallManager.getOrCreateInstance()
            .updateRotation(0)
    }


    /**
     * Assigned in registerActionReceiver during onCreate and unregistered in onDestroy. Reaching
     * onDestroy without onCreate having run would throw UninitializedPropertyAccessException.
     */
    private lateinit var receiver: BroadcastReceiver
    /**
     * The filter must list every action that ServiceActionReceiver handles: an action matched in
     * its when but missing here is never delivered. From Android 13 the receiver is registered
     * with RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach it.
     */
    private fun registerActionReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.CONFIGURATION_CHANGED")
        intentFilter.addAction("setting_action_shake_change")
        intentFilter.addAction("notify_start_home_activity")
        intentFilter.addAction("notify_screen_record_start")
        intentFilter.addAction("notify_screen_record_pause")
        intentFilter.addAction("notify_screen_record_stop")
        intentFilter.addAction("notify_screen_open_shot")
        intentFilter.addAction("notify_screen_record_resume")
        intentFilter.addAction("notify_screen_record_permission")
        intentFilter.addAction("notify_streaming_permission")
        intentFilter.addAction("notify_paint_permission")
        intentFilter.addAction("notify_screen_shot_permission2")
        intentFilter.addAction("notify_exit")
        intentFilter.addAction("notify_change_streaming")
        intentFilter.addAction("open_streaming")
        intentFilter.addAction("more_setting")
        receiver = ServiceActionReceiver(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, intentFilter)
        }
    }


    /**
     * Passes this service as both context and callback, so detected shakes arrive in onShake. When
     * the setting is off, the detector is stopped. Runs once at setup and again on
     * setting_action_shake_change.
     */
    private fun updateShakeDetector() {
        if (PlayerSettings.shakeEnabled) {
            ShakeDetector.start(this, this)
            return
        }
        ShakeDetector.stop()
    }

    private fun refreshShakeDetector() {
        updateShakeDetector()
    }

    /**
     * Refreshes the paint and camera visibility flags in RecordStateSender before sending, so the
     * broadcast state matches the windows actually on screen.
     */
    private fun syncState() {
        RecordStateSender.setPaintActive(HandPaintCanvas.isFloatingShowing())
        RecordStateSender.setCameraActive(CameraFloatManager.isShowing())
        RecordStateSender.sendState(this)

    }

    /**
     * Returns the last orientation seen by onConfigurationChanged; the binder uses it to choose
     * the shot-ball layout.
     */
    fun getOrientation(): Int {
        return lastOrientation
    }

    /**
     * Order: the initial state is published first, then shake detection is configured, and the
     * receiver is registered last.
     */
    private fun setupService() {
        RecordStateSender.sendState(this)
        updateShakeDetector()
        registerActionReceiver()
    }


    /**
     * Broadcasts app_exit, stops any recording, stops the service and resets the shared state. The
     * process is then killed 500 ms later, which leaves the queued work that time to run; the kill
     * is skipped under the test JVM. Handler() binds to the calling thread's looper.
     */
    private fun exitApp() {
        BroadcastSender.send(this, Intent("app_exit"))
        binder.stopRecording()
        stopSelf()
        RecordStateSender.reset()
        Handler().postDelayed({
            if (!isTestJvm) exitProcess(0)
        }, 500L)
    }


    private fun pauseRecording() {
        BroadcastSender.send(this, Intent("shake_dialog_close"))
        binder.pauseRecording()
    }

    /**
     * Screenshot requests use request code 1004 and recordings use 0. When RecorderManager still
     * holds a projection intent, it is reused with RESULT_OK, and the lambda relaunches the
     * permission activity only if starting with it fails. Without an intent, the permission
     * activity is launched directly.
     */
    private fun notifyPermission(isScreenShot: Boolean = false) {


        val requestCode = if (isScreenShot) 1004 else 0
        val projectionIntent: Intent? = RecorderManager.projectionIntent
        if (projectionIntent != null) {
            binder.requestScreenRecorderPermissionResult(
                this,
                Activity.RESULT_OK,
                projectionIntent,
                isScreenShot
            ) {
                RequestScreenScreenPermissionActivity.launch(
                    this,
                    requestCode
                )
            }
        } else {
            RequestScreenScreenPermissionActivity.launch(
                this,
                requestCode
            )
        }
    }

    /**
     * Shakes act only while recording: the recording is paused and a dialog is shown, and resume
     * or stop come back through the receiver's broadcast actions.
     */
    override fun onShake() {
        if (RecorderManager.isRecording) {
            binder.pauseRecording()
            ShowShakeDialogActivity.launch(this)
        }
    }

    /**
     * Acts only when the orientation actually changes. Values other than landscape or portrait
     * still update lastOrientation but apply no layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        if (orientation != lastOrientation) {
            lastOrientation = orientation
            when (orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> applyLandscapeLayout()
                Configuration.ORIENTATION_PORTRAIT -> applyPortraitLayout()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        setupService()
    }

    /**
     * Undoes setupService: the receiver is removed and shake detection is stopped whether or not
     * it was enabled.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        ShakeDetector.stop()
    }

    override fun onBind(intent: Intent?) = binder


    /**
     * Handed to clients through onBind and passed to RecorderManager.initialize as the listener in
     * startScreenRecording, so the RecorderListener callbacks below arrive only after that call.
     */
    class ScreenRecorderBinder(screenRecorderService: ScreenRecorderService) :
        Binder(),
        RecorderListener {

        private var service = screenRecorderService


        /**
         * Set by clients and invoked when a recording starts without overlay permission while the
         * app is in the foreground.
         */
        private var permissionCallback: (() -> Unit)? = null

        /**
         * Rolling index passed to the save-record dialog; nextFileIndex keeps it within 0..499.
         */
        private var fileCounter = 0

        /**
         * True while the countdown window is on screen before a recording starts; read through
         * isCountDownActive.
         */
        private var countDownActive = false


        /**
         * Saves a screenshot and returns its MediaStore Uri, or null. If the SD preference is on
         * and there is more than one external media dir, the row gets an absolute _data path, the
         * file is written directly, and a media scan then updates the row. Otherwise, on Android Q
         * or later, the row gets a DCIM relative path and the bytes go through the resolver
         * stream. Before Q it gets a DCIM _data path but still writes through the stream. The
         * bitmap is always recycled, so callers must not use it afterwards.
         */
        fun addBitmapToAlbum(
            context: Context, bitmap: Bitmap,
            displayName: String, mimeType: String,
            compressFormat: Bitmap.CompressFormat
        ): Uri? {
            var saveImage: Uri? = null
            try {
                val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                val useSdCard = defaultSharedPreferences.getBoolean("is_used_sd_card", false)
                val externalMediaDirs = context.externalMediaDirs
                val useSdCardDir = useSdCard && externalMediaDirs.size > 1
                val recordingDir = getRecordingDir(context, useSdCardDir)
                val absolutePath = recordingDir.absolutePath + File.separator + displayName
                val contentValues = ContentValues()
                contentValues.put("_display_name", displayName)
                contentValues.put("mime_type", mimeType)
                if (!AndroidUtils.isAndroidQOrLater() || useSdCard && externalMediaDirs.size != 1) {
                    contentValues.put("_data", absolutePath)
                    contentValues.put("width", bitmap.width)
                    contentValues.put("height", bitmap.height)
                    contentValues.put("date_modified", System.currentTimeMillis() / 1000)
                } else {
                    contentValues.put(
                        "relative_path",
                        Environment.DIRECTORY_DCIM + "/Nuts Recorder/"
                    )
                }
                // If the full insert throws, a minimal row with only name and MIME type is tried,
                // which has no path column. A null result skips writing, but the rest of the
                // method still runs.
                saveImage = try {
                    context.contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues
                    )
                } catch (Ex: Exception) {
                    insertImageUri(context, displayName, mimeType)
                }
                if (saveImage != null) {
                    if (useSdCard && externalMediaDirs.size != 1) {
                        saveBitmapToFile(absolutePath, bitmap)
                    } else {
                        val outputStream = context.contentResolver.openOutputStream(saveImage)
                        if (outputStream != null) {
                            bitmap.compress(compressFormat, 100, outputStream)
                            outputStream.close()
                        }
                    }
                }
                // Recycled on the success path here and again in the catch block, so the bitmap is
                // released on every exit.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
                // On the SD path, the viewer is opened from the scan callback with the scanner's
                // Uri. The other path opens it immediately with the inserted Uri.
                if (useSdCard && externalMediaDirs.size != 1) {
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(absolutePath),
                        null
                    ) { path, uri -> updateAlbumEntry(context, contentValues, path, uri) }
                } else {
                    // Re-shows the hand_painted window when the paint canvas is open, the same
                    // step resetFloatWindows takes, before the preview activity starts.
                    if (HandPaintCanvas.isFloatingShowing() && FloatWindowManager2.get("hand_painted") != null) {
                        FloatWindowManager2.get("hand_painted").show()
                    }
                    ShotBigImgActivity.startActivity(
                        context,
                        saveImage
                    )
                    RecorderManager.notifyUri(saveImage)
                }
            } catch (ioEx: Exception) {
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
                ioEx.printStackTrace()
            }
            return saveImage
        }

        /**
         * Fallback insert with only display name and MIME type. Any exception is printed and
         * turned into null.
         */
        private fun insertImageUri(context: Context, name: String, mime: String): Uri? {
            return try {
                val contentValues = ContentValues()
                contentValues.put("_display_name", name)
                contentValues.put("mime_type", mime)
                context.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }


        /**
         * Wraps at 500: the call that finds the counter at 499 returns 499 and leaves it at 500,
         * and the next call resets it and returns 0, so indices cycle through 0..499.
         */
        private fun nextFileIndex(): Int {
            if (this.fileCounter >= 500) {
                this.fileCounter = 0
            }
            val index = this.fileCounter
            this.fileCounter++
            return index
        }

        /**
         * Writes JPEG at quality 100 whatever format the caller chose. A createNewFile failure is
         * ignored, and flush and close errors are printed separately.
         */
        private fun saveBitmapToFile(outputPath: String, bitmap: Bitmap) {
            val file = File(outputPath)
            try {
                file.createNewFile()
            } catch (ignore: IOException) {
            }
            var outputStream: FileOutputStream? = null
            try {
                outputStream = FileOutputStream(file)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            if (outputStream != null) {
                try {
                    outputStream.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Without the SD card it uses a fixed app folder under the public DCIM directory. With it,
         * that folder plus Pictures under externalMediaDirs[1], which callers may only request
         * when more than one media dir exists. mkdirs results are ignored.
         */
        private fun getRecordingDir(context: Context, isUsedSDCard: Boolean): File {
            val folderName = "Nuts Recorder"
            if (!isUsedSDCard) {
                val shotDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    folderName
                )
                if (!shotDir.exists()) {
                    shotDir.mkdirs()
                }
                return shotDir
            }
            val externalMediaDirs = context.externalMediaDirs
            val sdCardDir =
                File(
                    externalMediaDirs[1],
                    folderName + File.separator + Environment.DIRECTORY_PICTURES
                )
            if (!sdCardDir.exists()) {
                sdCardDir.mkdirs()
            }
            return sdCardDir
        }

        /**
         * The scanner callback runs off the main thread, so the row update, window show and
         * activity start are moved onto Dispatchers.Main. Failures are printed and the preview is
         * not opened.
         */
        private fun updateAlbumEntry(
            context: Context,
            contentValues: ContentValues,
            outputPath: String,
            uri: Uri
        ) {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    context.contentResolver.update(uri, contentValues, null, null)
                    if (HandPaintCanvas.isFloatingShowing() && FloatWindowManager2.get("hand_painted") != null) {
                        FloatWindowManager2.get("hand_painted").show()
                    }
                    ShotBigImgActivity.startActivity(
                        context,
                        uri
                    )
                    RecorderManager.notifyUri(uri)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        /**
         * Builds a single-stream SoundPool on the music stream each time and plays only after
         * loading reports status 0, at 0.99 volume on both channels, priority 1, no loop and
         * normal rate.
         */
        private fun playShotSound(context: Context) {
            val soundPool = SoundPool.Builder().run {
                setMaxStreams(1)
                setAudioAttributes(AudioAttributes.Builder().run {
                    setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    this
                }.build())
                build()
            }
            if (soundPool != null) {
                val soundId = soundPool.load(context, R.raw.shot_sound, 1)
                soundPool.setOnLoadCompleteListener { pool, _, status ->
                    if (status == 0) {
                        pool.play(soundId, 0.99f, 0.99f, 1, 0, 1f)
                    }
                }
            }
        }

        /**
         * Called just before the screenshot session starts. resetFloatWindows reverses it in both
         * the failure and the capture callbacks.
         */
        private fun hideFloatWindows() {
            if (HandPaintBallManager.isShowing()) {
                HandPaintBallManager.getOrCreateInstance().hideBall()
            }
            FloatWindowManager.hideFloatWindows()
            FloatShotBallWindowManager.makeDragViewInvisible()
        }

        /**
         * Hides the settings panel of the hand_paint_canvas window. A missing window or view is
         * skipped silently; showCanvasSetting reverses it.
         */
        private fun hideCanvasSetting() {
            val handPaintMenu = FloatWindowManager2.get("hand_paint_canvas")
            if (handPaintMenu != null) {
                val inflatedView = handPaintMenu.getView()
                if (inflatedView != null) {
                    inflatedView.findViewById<View>(R.id.layout_setting).visibility =
                        View.INVISIBLE
                }
            }
        }

        /**
         * Mirror of hideFloatWindows, which also re-shows the hand_painted window when the paint
         * canvas is open.
         */
        private fun resetFloatWindows() {
            if (HandPaintCanvas.isFloatingShowing() && FloatWindowManager2.get("hand_painted") != null) {
                FloatWindowManager2.get("hand_painted").show()
            }
            FloatWindowManager.resetFloatWindows()
            FloatShotBallWindowManager.showDragView()
        }

        private fun showCanvasSetting() {
            val handPaintMenu = FloatWindowManager2.get("hand_paint_canvas")
            if (handPaintMenu != null) {
                val inflatedView = handPaintMenu.getView()
                if (inflatedView != null) {
                    inflatedView.findViewById<View>(R.id.layout_setting).visibility =
                        View.VISIBLE
                }
            }
        }


        //Request Start Record
        fun requestScreenRecorderPermissionResult(
            context: Context,
            resultCode: Int,
            data: Intent,
            useCanvas: Boolean = false,
            callback: (() -> Unit)? = null
        ) {
            // The first lambda runs when the projection starts and the second when it fails,
            // forwarding to callback. On success, the canvas flag takes a screenshot. Without
            // overlay permission, a foreground app invokes permissionCallback and a background app
            // records at once. With permission, a foreground app goes to the home screen, then
            // recording starts either directly or after the countdown.
            RecorderManager.startScreenRecord(resultCode, data, {
                if (useCanvas) {

                    // The session takes the projection RecorderManager just created. The flag
                    // passed to start tells it whether a recording is running or paused.
                    var session = RecordingSession(
                        context,
                        resultCode,
                        data,
                        RecorderManager.mediaProjection
                    )


                    hideFloatWindows()
                    hideCanvasSetting()
                    if (PlayerSettings.shotSoundEnabled) {
                        playShotSound(context)
                    }

                    session.start(object : RecordingSession.Callback {
                        override fun onFailed() {
                            resetFloatWindows()
                            showCanvasSetting()
                        }

                        override fun onCaptured(bitmap: Bitmap) {
                            resetFloatWindows()
                            showCanvasSetting()
                            // The file name is the current time in the resource's date pattern,
                            // formatted with Locale.US, plus .jpg, saved as JPEG.
                            val simpleDateFormat =
                                SimpleDateFormat(
                                    context.resources.getString(LibraryR.string.data_pattern),
                                    Locale.US
                                )
                            val str = "${simpleDateFormat.format(Date())}.jpg"
                            addBitmapToAlbum(
                                context,
                                bitmap,
                                str,
                                "image/jpeg",
                                Bitmap.CompressFormat.JPEG
                            )
                        }

                    }, RecorderManager.isRecording || RecorderManager.isPaused)
                } else if (!OverlayPermission.hasPermission(context.applicationContext)) {
                    // No overlay permission: a foreground app gets permissionCallback (nothing
                    // happens if it is null), and a background app starts recording without
                    // floating controls.
                    if (AppUtils.isAppForeground()) {
                        permissionCallback?.invoke()
                    } else {
                        startScreenRecordingFloat()
                    }
                } else {
                    if (AppUtils.isAppForeground()) {
                        ActivityUtils.startHomeActivity()
                    }
                    // The flag is raised before the countdown window opens and cleared in its
                    // finish callback right before recording starts, so isCountDownActive is true
                    // only during the countdown.
                    if (PlayerSettings.startCountDown) {
                        setCountDownActive(true)
                        CountDownWindowManager.show(
                            context.applicationContext
                        ) {
                            setCountDownActive(false)
                            startScreenRecordingFloat()
                        }
                    } else {
                        setCountDownActive(false)
                        startScreenRecordingFloat()
                    }
                }

            }, {
                if (callback != null) callback.invoke()
            })
        }

        /**
         * Records 0 as the latest command and reports false to RecorderManager.
         */
        override fun stop(): Boolean {
            ScreenRecorderService.setCommand(0)
            return false
        }

        override fun start() {
            ScreenRecorderService.setCommand(1)
            RecordStateSender.sendState(service)
        }


        /**
         * Every tick stores the elapsed value and republishes the whole state.
         */
        override fun onTick(elapsed: Long) {
            ScreenRecorderService.setCommand(5)
            RecordStateSender.setElapsed(elapsed)
            RecordStateSender.sendState(service)
        }

        /**
         * Resets elapsed to 0 and opens the save dialog with the next rolling index. The Uri,
         * resolution and duration are all null when info is null.
         */
        override fun onStopped(info: VideoInfo?) {
            RecordStateSender.setElapsed(0)
            //ready to save record
            ShowSaveRecordDialogActivity.launch(
                nextFileIndex(),
                service,
                info?.videoUri,
                info?.resolution,
                info?.duration
            )
        }

        override fun onPaused() {
            ScreenRecorderService.setCommand(2)
        }

        override fun onUriReady(uri: Uri?) {
            //Do nothing here
        }

        override fun onResumed() {
            ScreenRecorderService.setCommand(4)
            RecorderManager.stopRecording()
            RecordStateSender.sendState(service)
        }


        fun syncService(
        ) {
            RecordStateSender.sendState(service)
        }

        //Pause/Resume Recordings
        fun pauseRecording() {
            // Each pause or resume republishes the state right after RecorderManager changes, so
            // listeners of RecordStateSender see the new state.
            RecorderManager.pauseRecording()
            RecordStateSender.sendState(service)
        }

        fun resumeRecording() {
            RecorderManager.continueRecording()
            RecordStateSender.sendState(service)
        }


        fun isStreaming(): Boolean {
            return SettingsManager.isAudioRecordEnabled()
        }


        // Request Screen Capture Intent
        fun requestRecorderPermission(activity: Activity, requestCode: Int) {
            // A request code of 0 is replaced by 102; any other code, such as 1004, passes through
            // unchanged.
            var reqCode = requestCode
            if (requestCode == 0) {
                reqCode = 102
            }
            RecorderManager.requestScreenCapture(activity, reqCode)
        }


        fun startScreenRecording() {
            // Registers this binder as RecorderManager's listener; the RecorderListener overrides
            // above depend on this call.
            RecorderManager.initialize(service.applicationContext, this)
        }

        fun showFloatWindows() {
            // Requires overlay permission and either the temporary or the permanent float-window
            // setting.
            if (OverlayPermission.hasPermission(service.applicationContext)) {
                if (SettingsManager.isTemporaryFloatWindowEnabled() || SettingsManager.isFloatWindowEnabled()) {
                    FloatWindowManager.showFloatWindows(service)
                }
            }
        }


        fun startScreenRecordingFloat() {
            RecorderManager.startRecording(service.applicationContext)
        }


        fun hideFloatWindow() {
            FloatWindowManager.hideFloatWindow()
        }


        fun stopRecording() {
            RecorderManager.stopRecording()
            RecordStateSender.sendState(service)
        }


        fun setPermissionCallback(callback: (() -> Unit)?) {
            permissionCallback = callback
        }

        fun getPermissionCallback(): (() -> Unit)? {
            return permissionCallback
        }


        fun setCountDownActive(value: Boolean) {
            countDownActive = value
        }

        fun isCountDownActive(): Boolean {
            return countDownActive
        }

        fun showShotBall() {
            // Requires overlay permission and the shot-ball setting. The layout is chosen from the
            // service's last recorded orientation, where only ORIENTATION_LANDSCAPE counts as
            // landscape.
            if (OverlayPermission.hasPermission(service.applicationContext) && SettingsManager.getShotBallEnabled()) {
                val isLandscape: Boolean = Configuration.ORIENTATION_LANDSCAPE == service.getOrientation()
                FloatShotBallWindowManager.showOverlay(service, isLandscape)
            }
        }

        fun resetRecorder() {
            // Releases the media projection held by RecorderManager, so later notifyPermission
            // calls may have no projection intent to reuse.
            RecorderManager.releaseProjection()
        }


    }

}
