/*
 * Runs screen recording through one shared state holder. It gets a MediaProjection from the user's
 * capture consent, builds video and audio encoder settings from SettingsManager, creates a
 * MediaStore entry and a ScreenRecorder on a worker thread, and reports start, pause, resume, tick
 * and stop to registered RecorderListener objects. Recorder events and internal steps become
 * numbered messages on RecorderHandler, so state changes and listener calls run on the looper that
 * called initialize. A second handler, TimeHandler, polls every 100 ms and counts whole recorded
 * seconds into elapsedSeconds, which also becomes the saved video's duration. Call initialize
 * first, then requestScreenCapture, then startScreenRecord with the consent result, then
 * startRecording.
 */
package com.fenvaro.screen.library.recorder

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodecInfo
import android.media.MediaScannerConnection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.provider.MediaStore
import callback.RecorderListener
import callback.ResultCallback
import codec.VideoCodecHelper
import com.fenvaro.screen.library.R
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.ScreenRecorder.ScreenRecorderListener
import com.fenvaro.screen.library.utils.PermissionTool
import config.AudioConfig
import config.CodecProfiles
import config.VideoConfig
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.util2.AndroidUtils
import app.util2.SettingsManager

/**
 * Holds all recording state in one process-wide instance, so every caller shares the same
 * projection, recorder and listener list.
 */
object RecorderManager {

    /**
     * Read for the is_used_sd_card flag, which chooses between a content-URI file descriptor and a
     * plain file path; it is lateinit, so initialize must run before any recording or
     * getSaveDirectory call.
     */
    private lateinit var defaultSharedPreferences: SharedPreferences
    var isRecording = false
        private set
    var isPaused = false
        private set
    /**
     * Wall-clock time in ms at which the next whole second of recording is due; tick moves it
     * forward by 1000 each time it counts a second.
     */
    var timeOffset: Long = 0
    /**
     * Whole seconds counted by the timer for the current recording; TimeHandler message 2 sets it
     * back to 0.
     */
    private var elapsedSeconds: Int = 0
    var mediaProjection: MediaProjection? = null
        private set
    private var projectionManager: MediaProjectionManager? = null
    private var virtualDisplay: VirtualDisplay? = null

    /**
     * Time of the last pause, set in onStarted; onRecordingStarted uses it with timeOffset to
     * carry the unfinished part of a second across a pause.
     */
    private var lastTickTime: Long = 0
    private var screenRecorder: ScreenRecorder? = null
    /**
     * RecorderHandler created in initialize; before that it is null, and the safe calls drop any
     * messages sent.
     */
    private var callbackHandler: Handler? = null
    private var totalDuration: Long = 0

    /**
     * Created in initialize and used without a null check, so a timer message sent before
     * initialize throws.
     */
    private lateinit var timeHandler: TimeHandler
    /**
     * Listeners in registration order; initialize and addRecordCallback skip duplicates.
     */
    private val recordCallbacks: MutableList<RecorderListener> = ArrayList()
    /**
     * Videos that finish while paused wait here; a normal finish and every error path clear the
     * list.
     */
    val pendingVideos: ArrayList<VideoInfo> = ArrayList()
    /**
     * MediaStore-backed entry for the recording in progress; createRecorder sets it, and it is
     * cleared once a finished video is sent for saving.
     */
    var currentVideo: VideoInfo? = null
        private set
    /**
     * Copy of the consent intent most recently passed to startProjection.
     */
    var projectionIntent: Intent? = null
        private set

    /**
     * Registered on each new projection in startProjection and unregistered in releaseProjection
     * before that projection is stopped.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            if (screenRecorder != null) {
                stopRecording()
            } else {
                // Stopped elsewhere (a screenshot ends it when nothing records): it can't be used again.
                releaseProjection()
            }
        }
    }

    /**
     * Routes numbered messages to RecorderManager steps on the looper of the thread that built it,
     * because it uses the no-argument Handler constructor; codes outside 0 to 10 are ignored.
     */
    private class RecorderHandler(
        private val context: Context,
        recorderManager: RecorderManager
    ) : Handler() {

        private val recorderRef = WeakReference(recorderManager)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val recorder = recorderRef.get() ?: return

            // Senders shown here: 0 and 6 from onRecordFinished, 1 from onStart and
            // continueRecording, 2 from pauseRecording and a paused finish, 4 from errors and a
            // missing video config, 5 from onTime, and 10 from createRecorderAndNotify.
            when (msg.what) {
                0 -> recorder.resetRecordingState()
                1 -> recorder.onRecordingStarted()
                2 -> recorder.onStarted()
                3 -> recorder.markRecording()
                4 -> recorder.onResumed()
                5 -> recorder.handleUnusedMessage(msg)
                6 -> recorder.saveVideoWithDuration(context, msg)
                7 -> recorder.handleEmptyMessage(context, msg)
                8 -> recorder.handleVideoReady(context, msg)
                9 -> recorder.notifyStoppedWithoutVideo()
                10 -> recorder.handleRecorderCreated(context, msg)
            }
        }
    }

    /**
     * Drives the seconds counter: message 0 counts a second when one is due and posts itself
     * again, 1 stops polling, and 2 also zeroes elapsedSeconds.
     */
    private class TimeHandler(recorderManager: RecorderManager) : Handler() {

        private val recorderRef = WeakReference(recorderManager)

        /**
         * Zeroes the count before dropping queued ticks, so the next onRecordingStarted treats the
         * recording as new.
         */
        private fun resetTimer(manager: RecorderManager) {
            manager.elapsedSeconds = 0
            manager.timeHandler.removeCallbacksAndMessages(null)
        }

        private fun clearTimer() {
            timeHandler.removeCallbacksAndMessages(null)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val recorder = recorderRef.get() ?: return

            when (msg.what) {
                0 -> tick(recorder)
                1 -> clearTimer()
                2 -> resetTimer(recorder)
            }
        }

        /**
         * Polls every 100 ms while recording and counts a second only after the wall clock passes
         * timeOffset, so each count lands within about 100 ms of a full second. Example: started
         * at 5,000 ms, so timeOffset is 6,000; the poll at about 6,100 counts second 1, calls
         * onTick(1000) and moves timeOffset to 7,000.
         */
        private fun tick(manager: RecorderManager) {
            if (manager.isRecording) {
                if (System.currentTimeMillis() - manager.timeOffset > 0) {
                    // Increments the object's field before computing duration, so the first report
                    // is 1000 ms.
                    elapsedSeconds++
                    val duration = elapsedSeconds * 1000L
                    manager.recordCallbacks.forEach { it.onTick(duration) }
                    manager.timeOffset += 1000
                }
                // Checked again after the listeners run, because onTick could pause or stop the
                // recording; polling then ends.
                if (manager.isRecording) {
                    manager.timeHandler.sendEmptyMessageDelayed(0, 100)
                }
            }
        }
    }

    /**
     * Passes ScreenRecorder events to RecorderManager and keeps the VideoInfo created for that
     * recording.
     */
    private class ScreenRecorderCallback(
        private val context: Context,
        private val info: VideoInfo
    ) : ScreenRecorderListener {

        /**
         * Posts the recorder's reported time as message 5, stored in a bundle under the key time.
         */
        override fun onTime(time: Long) {
            val message = Message()
            message.what = 5
            val bundle = Bundle()
            bundle.putLong("time", time)
            message.data = bundle
            callbackHandler?.sendMessage(message)
        }

        /**
         * A null error marks a normal finish and goes to onRecordFinished. A real error clears the
         * queued paused videos and posts message 4.
         */
        override fun onError(error: Throwable?) {
            if (error != null) {
                pendingVideos.clear()
                callbackHandler?.sendEmptyMessage(4)
                error.printStackTrace()
            } else {
                onRecordFinished(context, info)
            }
        }

        /**
         * Message 1 starts the listeners and the seconds timer in onRecordingStarted.
         */
        override fun onStart() {
            callbackHandler?.sendEmptyMessage(1)
        }
    }

    /**
     * Clears both flags before notifying, so a listener that reads them in onStopped sees the
     * stopped state. The timer reset that follows zeroes elapsedSeconds, so any duration must be
     * read before this runs.
     */
    private fun onRecordStopped(info: VideoInfo?) {
        isPaused = false
        isRecording = false
        for (callback in recordCallbacks) {
            callback.onStopped(info)
        }
        timeHandler.sendEmptyMessage(2)
    }

    /**
     * Stores the video's URI string as a preference key with value true; a null info writes
     * nothing.
     */
    private fun saveLastVideoUri(info: VideoInfo?) {
        info?.let {
            val uriString = it.videoUri.toString()
            SettingsManager.setBooleanPreference(uriString, true)
        }
    }

    /**
     * Stores the URI first, then notifies listeners with onStopped.
     */
    private fun finishRecording(info: VideoInfo?) {
        saveLastVideoUri(info)
        onRecordStopped(info)
    }

    /**
     * Notifies listeners with onResumed, then zeroes the timer, so the next start counts from 0.
     */
    private fun onResumed() {
        for (callback in recordCallbacks) {
            callback.onResumed()
        }
        timeHandler.sendEmptyMessage(2)
        isPaused = false
    }

    /**
     * Returns null, meaning no audio track, unless the conditions below hold. The bit rate setting
     * is multiplied by 1000, so 128 becomes 128,000, and the MIME type is fixed to AAC.
     */
    private fun buildAudioConfig(context: Context): AudioConfig? {
        // Audio is recorded only when audio recording is on before Android Q, or, on Q and
        // later, when the audio record mode is nonzero and RECORD_AUDIO is granted. Otherwise the
        // recording has no audio track.
        if ((SettingsManager.isAudioRecordEnabled() && !AndroidUtils.isAndroidQOrLater()) ||
            (AndroidUtils.isAndroidQOrLater() && SettingsManager.getAudioRecordMode() != 0 &&
                    context.packageManager.checkPermission(
                        android.Manifest.permission.RECORD_AUDIO,
                        context.packageName
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED)
        ) {
            // Without a configured audio codec the recording gets no audio track, even when audio
            // is allowed.
            val audioCodecName = getAudioCodecName() ?: return null
            val bitRate = getAudioBitRate()
            val sampleRate = getAudioSampleRate()
            val channelCount = getAudioChannelCount()
            val profile = getAudioProfile()
            return AudioConfig(
                audioCodecName,
                "audio/mp4a-latm",
                bitRate * 1000,
                sampleRate,
                channelCount,
                profile
            )
        }
        return null
    }

    /**
     * Runs for message 2 on a pause. It stores the pause time in lastTickTime for
     * onRecordingStarted, clears isRecording, sends onPaused to listeners and stops timer polling,
     * but keeps elapsedSeconds.
     */
    private fun onStarted() {
        lastTickTime = System.currentTimeMillis()
        isRecording = false
        notifyPaused()
        timeHandler.sendEmptyMessage(1)
    }

    /**
     * Runs for message 1, both at the first start and after continueRecording. Queued timer
     * messages are removed first, so only one polling loop runs.
     */
    private fun onRecordingStarted() {
        for (callback in recordCallbacks) {
            callback.start()
        }
        isRecording = true
        isPaused = false
        timeHandler.removeCallbacksAndMessages(null)
        // A new recording starts counting one second ahead; after a pause the time already recorded is kept.
        timeOffset = if (elapsedSeconds == 0) {
            System.currentTimeMillis() + 1000
        } else {
            // Example: paused at 10,400 with timeOffset at 10,700, leaving 300 ms in the second,
            // then resumed at 20,000. timeOffset becomes 20,000 - (10,400 - 10,700) = 20,300, so
            // the next second completes 300 ms after resuming.
            System.currentTimeMillis() - (lastTickTime - timeOffset)
        }
        timeHandler.sendEmptyMessageDelayed(0, 100)
    }

    /**
     * Runs on the worker thread started by startRecording. Returns null when no MediaStore entry
     * can be made, the file descriptor cannot be opened, or the folder cannot be created.
     */
    private fun createRecorder(
        context: Context,
        mediaProjection: MediaProjection,
        video: VideoConfig,
        audio: AudioConfig?
    ): ScreenRecorder? {
        // Reused across recordings on the same projection and resized to the new config; it may be
        // null if creation failed.
        val virtualDisplay = getOrCreateVirtualDisplay(mediaProjection, video)
        // The file name is the current time, formatted with the data_pattern resource in the US
        // locale, plus .mp4; the resolution string looks like 1080×2400.
        val dateFormat =
            SimpleDateFormat(context.resources.getString(R.string.data_pattern), Locale.US)
        val resolution = "${video.width}×${video.height}"
        val fileName = "${dateFormat.format(Date())}.mp4"

        val videoInfo = buildVideoInfo(context, fileName, resolution)
        // stopIfActive stops only when a recorder already exists.
        if (videoInfo == null) {
            stopIfActive()
            return null
        }

        currentVideo = videoInfo
        val usedSdCard = defaultSharedPreferences.getBoolean("is_used_sd_card", false)
        val recorder: ScreenRecorder

        // Uses the same condition as createVideoInfo. On Q and later, without SD card use or with
        // only one external media dir, the file is written through the MediaStore URI; otherwise
        // it is written by path. Both checks must agree so the URI and the written file match.
        if (AndroidUtils.isAndroidQOrLater() && (!usedSdCard || context.externalMediaDirs.size == 1)) {
            recorder = try {
                ScreenRecorder(
                    video, audio, virtualDisplay,
                    context.contentResolver.openFileDescriptor(videoInfo.videoUri, "rw"),
                    false, mediaProjection
                )
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        } else {
            val recordDir = getSaveDirectory(context)
            if (!recordDir.exists() && !recordDir.mkdirs()) {
                stopIfActive()
                return null
            }
            val filePath = recordDir.absolutePath + File.separator + fileName
            recorder = ScreenRecorder(
                video, audio, virtualDisplay, filePath,
                usedSdCard && context.externalMediaDirs.size > 1, mediaProjection
            )
        }
        // The listener keeps videoInfo so that a finish completes this exact MediaStore entry.
        setRecorderListener(context, recorder, videoInfo)
        return recorder
    }

    /**
     * Returns null when no video codec is set, and startRecording reports that as message 4. The
     * bit rate setting is multiplied by 1000, so 8000 becomes 8,000,000, and the MIME type is
     * fixed to AVC.
     */
    private fun buildVideoConfig(): VideoConfig? {
        val videoCodecName = getVideoCodecName() ?: return null
        val sizes = getVideoSize()
        val isLandscape = isLandscape()
        // The size array is height first, then width, so landscape takes index 0 as the width.
        val videoWidth = sizes[if (isLandscape) 0 else 1]
        val videoHeight = sizes[if (isLandscape) 1 else 0]

        val frameRate = getVideoFrameRate()
        val frameInterval = getVideoIFrameInterval()
        val bitRate = getVideoBitRate()
        val level = getCodecProfileLevel()

        return VideoConfig(
            videoWidth, videoHeight, bitRate * 1000,
            frameRate, frameInterval, videoCodecName, "video/avc", level
        )
    }

    private fun setRecorderListener(context: Context, recorder: ScreenRecorder, info: VideoInfo) {
        recorder.setListener(ScreenRecorderCallback(context, info))
    }

    /**
     * Parses the W×H setting. Anything other than two parts fails require with
     * IllegalArgumentException, and a non-numeric part throws NumberFormatException.
     */
    private fun getVideoSize(): IntArray {
        val videoResolution = SettingsManager.getVideoResolution()
        val strings = videoResolution.split("×".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        require(strings.size == 2)

        var width = strings[0].toInt()
        var height = strings[1].toInt()

        // If the encoder rejects the size, the height becomes the highest supported height and the
        // width keeps the aspect ratio through integer division. Example: 3840×2160 with a limit
        // of 1080 becomes 1920×1080.
        val capabilities = VideoCodecHelper.getVideoCapabilities()
        if (capabilities != null) {
            if (!capabilities.isSizeSupported(width, height)) {
                width = capabilities.supportedHeights.upper * width / height
                height = capabilities.supportedHeights.upper
            }
        }

        // Odd sizes are rounded up to the next even number, so 1081 becomes 1082.
        width = if (width % 2 != 0) width + 1 else width
        height = if (height % 2 != 0) height + 1 else height

        return intArrayOf(height, width)
    }

    private fun buildVideoInfo(context: Context, fileName: String, resolution: String): VideoInfo? {
        return createVideoInfo(context, fileName, resolution)
    }

    @SuppressLint("InlinedApi")
    private fun createVideoInfo(context: Context, fileName: String, resolution: String): VideoInfo? {
        try {
            var videoInfo: VideoInfo? = null
            val usedSdCard = defaultSharedPreferences.getBoolean("is_used_sd_card", false)

            val resolver = context.contentResolver
            val values = ContentValues()
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName.replace(".mp4", ""))
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")

            // On the URI path only a relative folder under Movies is given; otherwise the absolute
            // path from getSaveDirectory goes into DATA.
            if (AndroidUtils.isAndroidQOrLater() && (!usedSdCard || context.externalMediaDirs.size == 1)) {
                values.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_MOVIES}/Nuts Recorder/"
                )
            } else {
                val recordDir = getSaveDirectory(context)
                val filePath = recordDir.absolutePath + File.separator + fileName
                values.put(MediaStore.MediaColumns.DATA, filePath)
            }
            values.put("resolution", resolution)

            // If the insert throws, one retry is made with only the name, MIME type and
            // resolution, and no location.
            val uri = try {
                resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            } catch (e: Exception) {
                insertMediaStoreRecord(context, fileName, resolution)
            }

            uri?.let {
                // path is built from getSaveDirectory in both branches, so on the URI path it is a
                // computed location, not one read back from MediaStore. scanAndNotify and
                // insertVideoIntoLibrary use it.
                val path = getSaveDirectory(context).absolutePath + File.separator + fileName
                videoInfo = VideoInfo(
                    0L,
                    fileName,
                    "video/mp4",
                    0L,
                    0L,
                    it,
                    path,
                    0L,
                    resolution
                )
            }

            return videoInfo
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Fallback insert without a location; returns null if it throws or if the resolver returns
     * null.
     */
    private fun insertMediaStoreRecord(context: Context, fileName: String, resolution: String): Uri? {
        try {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, fileName.replace(".mp4", ""))
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put("resolution", resolution)
            }
            return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Iterates over a copy so a listener may add or remove itself in onPaused; isPaused is set
     * only after every listener has been told.
     */
    private fun notifyPaused() {
        for (callback in recordCallbacks.toList()) {
            callback.onPaused()
        }
        isPaused = true
    }

    /**
     * Clears the pause flag and zeroes the timer without notifying listeners.
     */
    private fun markRecording() {
        isPaused = false
        timeHandler.sendEmptyMessage(2)
    }

    private fun notifyStoppedWithoutVideo() {
        onRecordStopped(null)
    }

    private fun handleEmptyMessage(context: Context, msg: Message) {

    }

    private fun saveVideoWithDuration(context: Context, msg: Message) {
        val info = msg.data.getParcelable<VideoInfo>("videoInfo")
        // The duration comes from the timer's elapsedSeconds, not from the file, so for example 42
        // ticks store 42000 ms; a recording under a second keeps 1000 ms, so the listing keeps it.
        info?.duration = maxOf(elapsedSeconds, 1) * 1000L

        // Once the library entry is updated, the URI is stored and listeners receive onStopped
        // with this info.
        scanAndNotify(context, info) {
            finishRecording(info)
        }
    }

    private fun handleUnusedMessage(msg: Message) {

    }

    /**
     * Works like saveVideoWithDuration but keeps the duration already in the info, and afterward
     * only stores the URI, without the stop notification.
     */
    private fun handleVideoReady(context: Context, msg: Message) {
        val info = msg.data.getParcelable<VideoInfo>("videoInfo")

        scanAndNotify(context, info) {
            updateLastVideoUri(info)
        }
    }

    /**
     * Receives the recorder built in createRecorderAndNotify, which may be null. With image
     * permission, resumeScreenRecorder starts it; without it, the recorder is stopped and the
     * projection released. A null recorder leaves nothing to start or stop.
     */
    private fun handleRecorderCreated(context: Context, msg: Message) {
        try {
            screenRecorder = msg.data.getSerializable("recorder") as ScreenRecorder?
            if (hasStoragePermission(context)) {
                resumeScreenRecorder()
            } else {
                stopIfActive()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isLandscape(): Boolean {
        return SettingsManager.isLandscape()
    }

    private fun getVideoCodecName(): String? {
        return SettingsManager.getVideoCodec()
    }

    private fun getVideoFrameRate(): Int {
        return SettingsManager.getVideoFrameRate()
    }

    private fun getVideoIFrameInterval(): Int {
        return SettingsManager.getVideoIFrameInterval()
    }

    private fun getVideoBitRate(): Int {
        return SettingsManager.getVideoBitrate()
    }

    private fun getAudioCodecName(): String? {
        return SettingsManager.getAudioCodec()
    }

    private fun getAudioBitRate(): Int {
        return SettingsManager.getAudioBitrate()
    }

    private fun getAudioSampleRate(): Int {
        return SettingsManager.getSampleRateHz()
    }

    private fun getAudioChannelCount(): Int {
        return SettingsManager.getAudioChannelCount()
    }

    private fun getAudioProfile(): Int {
        return SettingsManager.getAudioProfile()
    }

    /**
     * The AVC profile setting must be non-null; a null value throws NullPointerException.
     */
    private fun getCodecProfileLevel(): MediaCodecInfo.CodecProfileLevel {
        val profile = SettingsManager.getAvcProfile()!!
        return CodecProfiles.getProfileLevel(profile)
    }

    /**
     * Must run first, on a thread with a Looper, because both handlers bind to the calling
     * thread's looper. Calling it again replaces both handlers but keeps the listeners already
     * registered.
     */
    fun initialize(context: Context, recordCallback: RecorderListener) {
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        projectionManager =
            context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        if (!recordCallbacks.contains(recordCallback)) {
            recordCallbacks.add(recordCallback)
        }
        callbackHandler = RecorderHandler(context, this)
        timeHandler = TimeHandler(this)
    }

    /**
     * Shows the system capture consent screen. The result arrives in the activity's
     * onActivityResult under requestCode, and its result code and data go to startScreenRecord.
     * Exceptions are only printed.
     */
    fun requestScreenCapture(activity: Activity, requestCode: Int) {
        try {
            if (projectionManager == null) {
                projectionManager =
                    activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            }
            projectionManager?.createScreenCaptureIntent()?.let {
                activity.startActivityForResult(it, requestCode)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing until a projection exists. The configs are built on the calling thread;
     * creating the recorder, which inserts into MediaStore and opens the file, runs on a new
     * thread.
     */
    fun startRecording(context: Context) {
        mediaProjection?.let {
            val videoConfig = buildVideoConfig()
            val audioConfig = buildAudioConfig(context)
            if (videoConfig == null) {
                callbackHandler?.sendEmptyMessage(4)
                return
            }
            Thread { createRecorderAndNotify(context, it, videoConfig, audioConfig) }.start()
        }
    }

    /**
     * Posts message 10 even when createRecorder returned null, so handleRecorderCreated runs after
     * every attempt.
     */
    private fun createRecorderAndNotify(
        context: Context,
        mediaProjection: MediaProjection,
        video: VideoConfig,
        audio: AudioConfig?
    ) {
        val recorder = createRecorder(context, mediaProjection, video, audio)
        val msg = Message().apply {
            what = 10
            val data = Bundle().apply {
                putSerializable("recorder", recorder)
            }
            this.data = data
        }
        callbackHandler?.sendMessage(msg)
    }

    /**
     * Takes the result of requestScreenCapture. screenRecord runs once a projection is held, and
     * onFailure runs when an exception is caught.
     */
    fun startScreenRecord(
        resultCode: Int,
        data: Intent,
        screenRecord: () -> Unit,
        onFailure: (() -> Unit)?
    ) {
        tryStartProjection(resultCode, data, screenRecord, onFailure)
    }

    private fun tryStartProjection(
        resultCode: Int,
        intent: Intent,
        screenRecord: () -> Unit,
        onFailure: (() -> Unit)?
    ) {
        // An IllegalStateException that reaches here releases the held projection and retries
        // once. The retry is outside the try, so a second failure propagates. Any other exception
        // calls onFailure.
        try {
            startProjection(intent, resultCode, screenRecord, onFailure)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            releaseProjection()
            startProjection(intent, resultCode, screenRecord, onFailure)
        } catch (e: Exception) {
            e.printStackTrace()
            onFailure?.invoke()
        }
    }

    private fun startProjection(
        intent: Intent,
        resultCode: Int,
        screenRecord: () -> Unit,
        onFailure: (() -> Unit)?
    ) {
        // An existing projection is reused, so the consent data matters only when none is held. If
        // the manager is missing or returns no projection, it returns without calling screenRecord
        // or onFailure.
        try {
            projectionIntent = intent.clone() as Intent
            if (mediaProjection == null) {
                projectionManager?.getMediaProjection(resultCode, intent)?.let {
                    mediaProjection = it
                    // Handler() binds the stop callback to the calling thread's looper.
                    it.registerCallback(projectionCallback, Handler())
                } ?: return
            }
            screenRecord()
        } catch (e: Exception) {
            e.printStackTrace()
            onFailure?.invoke()
        }
    }

    /**
     * Starts the recorder and sets isRecording; the timer starts only when the recorder's onStart
     * posts message 1.
     */
    private fun resumeScreenRecorder() {
        val recorder = screenRecorder ?: return
        recorder.resume()
        isRecording = true
    }

    /**
     * Handles message 0 after a normal finish: drops the listeners whose stop() returns true and
     * zeroes totalDuration.
     */
    private fun resetRecordingState() {
        removeStoppedCallbacks()
        totalDuration = 0
    }

    /**
     * Creates the display at density 1 with no surface, and the display is then handed to
     * ScreenRecorder. The current size is read through display.getSize. Any exception leaves the
     * current value, which may be null.
     */
    private fun getOrCreateVirtualDisplay(
        mediaProjection: MediaProjection,
        config: VideoConfig
    ): VirtualDisplay? {
        try {
            if (virtualDisplay == null) {
                virtualDisplay = mediaProjection.createVirtualDisplay(
                    "ScreenRecorder-display0",
                    config.width, config.height, 1,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    null, null, null
                )
            } else {
                val size = Point()
                virtualDisplay?.display?.getSize(size)
                if (size.x != config.width || size.y != config.height) {
                    virtualDisplay?.resize(config.width, config.height, 1)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return virtualDisplay
    }

    /**
     * Iterates over a copy so removing entries does not disturb the loop; a listener whose stop()
     * returns true leaves the list.
     */
    private fun removeStoppedCallbacks() {
        val callbacks = recordCallbacks.toList()
        for (callback in callbacks) {
            if (callback.stop()) {
                recordCallbacks.remove(callback)
            }
        }
    }

    private fun stopIfActive() {
        if (screenRecorder == null) return
        stopRecording()
    }

    /**
     * A null info does nothing, and the callback never runs. Paths without the given substring are
     * updated in the library at once. Paths that contain it are media-scanned first, and the
     * scanned URI replaces videoUri before the update.
     */
    private fun scanAndNotify(context: Context, info: VideoInfo?, callback: ResultCallback) {
        info?.let { videoInfo ->
            if (!videoInfo.path.contains("screenrecorder.screenshot.videorecorder")) {
                insertVideoIntoLibrary(context, videoInfo)
                callback.onResult()
            } else {
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(videoInfo.path),
                    null
                ) { path, uri ->
                    updateVideoDuration(
                        videoInfo,
                        context,
                        callback,
                        path,
                        uri
                    )
                }
            }
        }
    }

    /**
     * Runs on the main thread, sets the scanned URI and updates the library. A null URI throws at
     * uri!!, which clears pendingVideos and posts message 4.
     */
    private fun updateVideoDuration(
        info: VideoInfo,
        context: Context,
        callback: ResultCallback,
        path: String?,
        uri: Uri?
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                info.videoUri = uri!!
                insertVideoIntoLibrary(context, info)
                callback.onResult()
            } catch (e: Exception) {
                pendingVideos.clear()
                callbackHandler?.sendEmptyMessage(4)
                e.printStackTrace()
            }
        }
    }

    /**
     * Below API 29 it reads the file's size from disk and passes the current time in seconds as a
     * timestamp. On 29 and later it passes the name, URI and duration to finishPendingVideo
     * instead.
     */
    private fun insertVideoIntoLibrary(context: Context, info: VideoInfo) {
        if (Build.VERSION.SDK_INT < 29) {
            val fileSize = File(info.path).length()
            RecordVideoLoader.updateVideoMetadata(
                context, info.name, info.videoUri, info.duration,
                fileSize,
                System.currentTimeMillis() / 1000
            )
        } else {
            RecordVideoLoader.finishPendingVideo(context, info.name, info.videoUri, info.duration)
        }
    }

    private fun updateLastVideoUri(info: VideoInfo?) {
        saveLastVideoUri(info)
    }

    /**
     * Finishes the pending MediaStore entry first. If not paused, it posts message 6 and then
     * message 0; the looper runs them in that order, so the duration is saved before listeners are
     * pruned. If paused, the video is queued in pendingVideos and message 2 reports a pause.
     */
    private fun onRecordFinished(context: Context, info: VideoInfo) {
        RecordVideoLoader.finishPending(context, info.videoUri)
        if (!isPaused) {
            sendVideoSaved(info)
            currentVideo = null
            pendingVideos.clear()
            callbackHandler?.sendEmptyMessage(0)
        } else {
            pendingVideos.add(info)
            callbackHandler?.sendEmptyMessage(2)
        }
    }

    /**
     * VideoInfo travels as a Parcelable under the key videoInfo, which saveVideoWithDuration and
     * handleVideoReady read.
     */
    private fun sendVideoSaved(info: VideoInfo) {
        val message = Message().apply {
            what = 6
            val bundle = Bundle().apply {
                putParcelable("videoInfo", info)
            }
            data = bundle
        }
        callbackHandler?.sendMessage(message)
    }

    /**
     * Checks PermissionTool's IMAGE request type.
     */
    private fun hasStoragePermission(context: Context): Boolean {
        return PermissionTool.hasPermission(context, PermissionTool.RequestType.IMAGE)
    }

    /**
     * Works even with no recorder; it still releases the display and the projection.
     * projectionCallback also calls it when the projection stops while a recorder exists.
     */
    fun stopRecording() {
        screenRecorder?.stop()
        screenRecorder = null
        isRecording = false
        isPaused = false
        releaseProjection()
    }

    /**
     * The flags change at once; the listener notification and timer stop happen later, through
     * message 2 in onStarted.
     */
    fun pauseRecording() {
        isRecording = false
        isPaused = true
        screenRecorder?.pause()
        callbackHandler?.sendEmptyMessage(2)
    }

    /**
     * Message 1 restarts the listeners and the timer. elapsedSeconds is still above 0 after a
     * pause, so onRecordingStarted keeps the time already recorded.
     */
    fun continueRecording() {
        isRecording = true
        isPaused = false
        screenRecorder?.resumeFromPause()
        callbackHandler?.sendEmptyMessage(1)
    }

    /**
     * Releases the display before stopping the projection, and unregisters projectionCallback
     * first so stopping does not call back into stopRecording. It also drops every pending
     * RecorderHandler message. Exceptions are only printed.
     */
    fun releaseProjection() {
        try {
            virtualDisplay?.setSurface(null)
            virtualDisplay?.release()
            virtualDisplay = null
            mediaProjection?.unregisterCallback(projectionCallback)
            mediaProjection?.stop()
            mediaProjection = null
            callbackHandler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes the URI to every listener's onUriReady, null included.
     */
    fun notifyUri(uri: Uri?) {
        for (callback in recordCallbacks) {
            callback.onUriReady(uri)
        }
    }

    /**
     * Reports paused, recording, and elapsed time in ms; 42 counted seconds give 42000.
     */
    fun getRecordState(callback: (Boolean, Boolean, Long) -> Unit) {
        callback(isPaused, isRecording, elapsedSeconds * 1000L)
    }

    fun removeRecordCallback(recordCallback: RecorderListener) {
        recordCallbacks.remove(recordCallback)
    }

    fun addRecordCallback(recordCallback: RecorderListener) {
        if (!recordCallbacks.contains(recordCallback)) {
            recordCallbacks.add(recordCallback)
        }
    }

    /**
     * If the SD card setting is on and the device has any number of external media dirs other than
     * one, it uses the second dir with the subfolder Nuts Recorder/Movies; otherwise it uses
     * Movies/Nuts Recorder in public external storage. This choice must match the branch taken in
     * createRecorder and createVideoInfo.
     */
    fun getSaveDirectory(context: Context): File {
        return if (defaultSharedPreferences.getBoolean(
                "is_used_sd_card",
                false
            ) && context.externalMediaDirs.size != 1
        ) {
            File(
                context.externalMediaDirs[1],
                "Nuts Recorder" + File.separator + Environment.DIRECTORY_MOVIES
            )
        } else {
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "Nuts Recorder"
            )
        }
    }
}
