/*
 * Controls a UPnP media renderer through its AVTransport and RenderingControl services. The
 * constructor finds both services and their actions, subscribes to AVTransport events and takes a
 * reference-counted Wi-Fi lock. Each public command then runs its action on a new IO coroutine and
 * reports through callbacks or the CastStateListener. After a successful setAVTransportURI for
 * video or audio, initCastPlayInfo starts two loops: one polls GetTransportInfo every second and
 * feeds onGetTransportInfo, whose counters turn long runs of stopped or error states into
 * completion or error events, and one checks GetMediaInfo every five seconds for a replaced
 * CurrentURI. release drops the lock, optionally stops playback, cancels both loops and
 * unsubscribes from events.
 */
package com.fenvaro.cast_component.model

import android.app.Application
import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.text.TextUtils
import android.util.Log
import device.CastDevice
import cd.ServiceAction
import cd.UpnpService
import com.fenvaro.cast_component.data.enums.CastType
import com.fenvaro.cast_component.data.enums.TransportState
import com.fenvaro.cast_component.data.enums.TransportStatus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import listener.CastStateListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import manager.CastManager
import m3.TimeUtils
import m3.UpnpUtils
import kotlinx.coroutines.Dispatchers

/**
 * Built per device. If the device has no AVTransport service, every transport action stays null
 * and no Wi-Fi lock is taken, so play and seek do nothing, while pause, stop and getMediaInfo
 * report through onError.
 */
internal class MediaRendererModel(application: Application, device: CastDevice) {
    // MediaRenderer Services
    private var avTransportService: UpnpService? = null
    /**
     * When this is null, all four volume and mute actions stay null, and volume, getVolume and
     * getVolumeMute return without any callback.
     */
    private var renderingControlService: UpnpService? = null

    // AVTransport Actions
    private var setAVTransportURIAction: ServiceAction? = null
    /**
     * Each action field is null when the service does not offer that action, and its command
     * checks the field before launching any request.
     */
    private var getPositionInfoAction: ServiceAction? = null
    private var getTransportInfoAction: ServiceAction? = null
    private var getMediaInfoAction: ServiceAction? = null
    private var playAction: ServiceAction? = null
    private var pauseAction: ServiceAction? = null
    private var stopAction: ServiceAction? = null
    private var seekAction: ServiceAction? = null

    // RenderingControl Actions
    private var setVolumeAction: ServiceAction? = null
    private var getVolumeAction: ServiceAction? = null
    private var setMuteAction: ServiceAction? = null
    private var getMuteAction: ServiceAction? = null

    /**
     * Taken in init only when AVTransport exists and released in release. Because it is reference
     * counted, each acquire needs its own release.
     */
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Fixed pattern with the ROOT locale for the dc:date element, so the metadata timestamp does
     * not depend on the device language.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)

    // 检测停止次数
    private var stopCount: Int = 0

    // 检测错误次数
    private var errorCount: Int = 0

    // 当前进度
    private var currentDuration: Int? = null

    // 视频/音频总时长
    private var totalDuration: Int? = null

    // 主动缓存的进度
    var savedPosition: Int? = null

    // 检测播放完成的次数
    private var completedCount: Int = 0

    // 检测音源替换的次数
    private var replaceCount: Int = 0

    private var castStateListener: CastStateListener? = null

    /**
     * Last state read by onGetTransportInfo. It is NO_MEDIA_PRESENT until the first poll answers.
     */
    private var transportState: TransportState = TransportState.NO_MEDIA_PRESENT

    private var deviceName: String? = null

    // 是否正在循环获取播放状态
    private var playbackActive: Boolean = false

    /**
     * Loop that polls transport info once a second while playbackActive is true. Each
     * initCastPlayInfo call cancels and replaces it.
     */
    private var initCastPlayJob: Job? = null
    /**
     * Loop that compares the renderer's CurrentURI with castFilePath every five seconds.
     */
    private var volumeWatchJob: Job? = null

    /**
     * URI the caller expects the renderer to be playing. The replacement check compares CurrentURI
     * with it, and release clears it.
     */
    var castFilePath: String? = null

    private var isPlaying = false

    /**
     * Cleared when a new URI is sent, on stop, and when the stop or error counters give up. The
     * replacement check and prepare act only while it is true.
     */
    private var mediaReady = false

    var isMediaReady: Boolean
        get() = mediaReady
        set(value) {
            mediaReady = value
        }

    /**
     * Read-only view of the flag that onGetTransportInfo sets from the last polled state.
     */
    val isPlayingState: Boolean
        get() = isPlaying

    init {
        // 初始化设备名称
        deviceName = device.name
        // 获取媒体渲染器服务
        avTransportService = UpnpUtils.findService(device, "urn:upnp-org:serviceId:AVTransport")
        renderingControlService = UpnpUtils.findService(device, "urn:upnp-org:serviceId:RenderingControl")
        // 设置 MediaRenderer 操作
        val service = avTransportService
        // Event subscription, action lookup and the Wi-Fi lock all depend on the AVTransport
        // service. Without it the model can only reach RenderingControl.
        if (service != null) {
            subscribeEvents()
            setAVTransportURIAction = UpnpUtils.findAction(service, "SetAVTransportURI")
            getPositionInfoAction = UpnpUtils.findAction(service, "GetPositionInfo")
            getTransportInfoAction = UpnpUtils.findAction(service, "GetTransportInfo")
            getMediaInfoAction = UpnpUtils.findAction(service, "GetMediaInfo")
            playAction = UpnpUtils.findAction(service, "Play")
            pauseAction = UpnpUtils.findAction(service, "Pause")
            stopAction = UpnpUtils.findAction(service, "Stop")
            seekAction = UpnpUtils.findAction(service, "Seek")

            val wifiManager = application.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // WIFI_MODE_FULL keeps Wi-Fi active while casting. The lock is tagged with the class
            // name.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, MediaRendererModel::class.java.simpleName)
            wifiLock?.setReferenceCounted(true)
            wifiLock?.acquire()
        } else {
            Log.d("Morrow", "MediaRendererModel: device is not MediaRenderer.....")
        }

        renderingControlService?.let { renderingService ->
            setVolumeAction = UpnpUtils.findAction(renderingService, "SetVolume")
            getVolumeAction = UpnpUtils.findAction(renderingService, "GetVolume")
            setMuteAction = UpnpUtils.findAction(renderingService, "SetMute")
            getMuteAction = UpnpUtils.findAction(renderingService, "GetMute")
        }
    }

    /**
     * Loops that are already running read this field on each callback, so a new listener also
     * receives their later events.
     */
    fun setOnCastStateListener(listener: CastStateListener?) {
        castStateListener = listener
    }

    /**
     * Parses TrackDuration with TimeUtils.parseTime and maps a result of -1 to null.
     */
    private fun parseTrackDuration(positionInfo: Map<String, String>): Int? {
        val seconds = TimeUtils.parseTime(positionInfo["TrackDuration"])
        return if (seconds.toInt() == -1) {
            null
        } else {
            seconds
        }
    }

    /**
     * Runs once for each GetTransportInfo response. It publishes the state, reports changes in
     * playing status and requests the position while PLAYING. It also keeps stopCount and
     * errorCount, so that single stopped or error readings are ignored and only long runs of them
     * end monitoring.
     */
    private fun onGetTransportInfo(info: Map<String, String>, change: Boolean) {
        transportState = TransportState.fromName(info["CurrentTransportState"])
        val transportStatus = TransportStatus.fromName(info["CurrentTransportStatus"])
        castStateListener?.onTransportStateChanged(transportState)

        val isCasting = transportState == TransportState.PLAYING
        val isStopped = transportState == TransportState.STOPPED
        val mediaNoPresent = transportState == TransportState.NO_MEDIA_PRESENT
        Log.d("Morrow", "MediaRendererModel: onGetTransportInfo transportState -> $transportState")

        // A true change argument forces onPlayingChanged even when the playing flag has not moved.
        if (isPlaying != isCasting || change) {
            isPlaying = isCasting
            castStateListener?.onPlayingChanged(isCasting)
        }
        // While PLAYING, onPlayingChanged(true) is sent on every poll. The position request
        // launched here updates currentDuration and totalDuration on its own coroutine, so the
        // values read below may come from an earlier poll.
        if (transportState == TransportState.PLAYING) {
            getPositionInfo()
            castStateListener?.onPlayingChanged(true)
        }

        // Counts consecutive STOPPED readings, and any other state resets it. With the one-second
        // loop, a count of 10 means about ten seconds stopped.
        stopCount = if (isStopped) {
            stopCount + 1
        } else {
            0
        }

        val allDuration = totalDuration
        val currentDurationValue = currentDuration

        Log.d("Morrow", "MediaRendererModel: onGetTransportInfo stop....., stopCount -> $stopCount, totalDuration -> $allDuration, currentDuration -> $currentDurationValue")

        // After 20 stopped polls the loop ends. A missing or zero position or total, or no
        // completion recorded by getPositionInfo, is reported as a play error. Otherwise progress
        // is reset to 0 and the end of playback is reported.
        if (stopCount >= 20) {
            if (currentDurationValue == null || allDuration == null || currentDurationValue == 0 || allDuration == 0) {
                playbackActive = false
                mediaReady = false
                stopCount = 0
                // Evaluates to Unit whether or not a listener is set, which satisfies the Unit
                // return.
                return castStateListener?.onCastError("cast_play_error") ?: Unit
            }

            playbackActive = false
            mediaReady = false

            if (completedCount > 0) {
                completedCount = 0
                castStateListener?.onProgressChanged(0, allDuration)
                castStateListener?.onPlaybackEnded()
            } else {
                stopCount = 0
                castStateListener?.onCastError("cast_play_error")
            }
        } else if (stopCount >= 10) {
            mediaReady = false
            if (currentDurationValue == null || allDuration == null || currentDurationValue == 0 || allDuration == 0) {
                return castStateListener?.onCastError("cast_play_error") ?: Unit
            }

            if (completedCount > 0) {
                if (currentDurationValue > allDuration - 3000) {
                    castStateListener?.onProgressChanged(0, allDuration)
                    castStateListener?.onPlaybackCompleted()
                }
            } else if ((savedPosition != null && savedPosition!! >= allDuration - 3000)) {
                stopCount = 0
                completedCount = 0
                if (currentDurationValue > allDuration - 3000) {
                    castStateListener?.onProgressChanged(0, allDuration)
                    castStateListener?.onPlaybackCompleted()
                }
            }
        }

        // 错误状态检测
        errorCount = if (transportStatus == TransportStatus.ERROR_OCCURRED || mediaNoPresent || transportState == TransportState.OTHER) {
            errorCount + 1
        } else {
            0
        }
        if (errorCount >= 15) {
            errorCount = 0
            playbackActive = false
            mediaReady = false
            castStateListener?.onCastError("cast_play_error")
        }
    }

    /**
     * RelTime is preferred. A result of -1 maps to null, and any other negative value falls back
     * to AbsTime.
     */
    private fun parseRelTime(positionInfo: Map<String, String>): Int? {
        val timeValue = TimeUtils.parseTime(positionInfo["RelTime"])
        return when {
            timeValue.toInt() == -1 -> null
            timeValue >= 0 -> timeValue
            else -> TimeUtils.parseTime(positionInfo["AbsTime"])
        }
    }

    /**
     * 根据文件路径 提取文件名
     * @param filePath String?
     * @return String
     */
    private fun getFileName(filePath: String?): String {
        return if (filePath.isNullOrEmpty()) {
            ""
        } else {
            var title = ""
            // Only the text after the last File.separator is kept, so "a/b/c.mp4" gives "c.mp4"
            // and a path with no separator gives an empty title.
            filePath.lastIndexOf(File.separator).takeIf { it != -1 }?.let {
                title = filePath.substring(it + 1)
            }
            title
        }
    }

    // AVTransport Actions

    fun getPositionInfo() {
        // Returns at once when the renderer has no GetPositionInfo action. Otherwise the request
        // and the field updates run on a new IO coroutine.
        val positionAction = getPositionInfoAction ?: return
        CoroutineScope(Dispatchers.IO).launch {
            val positionInfo = invoke(positionAction, mapOf("InstanceID" to "0"))
            this@MediaRendererModel.currentDuration = parseRelTime(positionInfo)
            this@MediaRendererModel.totalDuration = parseTrackDuration(positionInfo)
            if (currentDuration != null && totalDuration != null && currentDuration != -1 && totalDuration != -1) {
                castStateListener?.onProgressChanged(currentDuration ?: 0, totalDuration ?: 0)
            }

            // 缓存的进度接近总时长时累计播放完成次数
            if (this@MediaRendererModel.savedPosition != null && totalDuration != null && this@MediaRendererModel.savedPosition != -1 && totalDuration != -1) {
                // completedCount grows on every position poll while savedPosition is within 5000
                // of the total, for example total 200000 and savedPosition 196000.
                // onGetTransportInfo treats a nonzero count as a sign that a long stop is the end
                // of playback.
                if (savedPosition!! >= totalDuration!! - 5000) {
                    completedCount++
                }
                Log.d("Morrow", "getPositionInfo: completedCount -> $completedCount")
            }
        }
    }

    /**
     * onResult receives the raw response after onGetTransportInfo has processed it, on the same IO
     * coroutine.
     */
    fun getTransportInfo(onResult: ((Map<String, String>) -> Unit)? = null, change: Boolean = false) {
        val transportAction = getTransportInfoAction ?: return
        CoroutineScope(Dispatchers.IO).launch {
            val transportInfo = invoke(transportAction, mapOf("InstanceID" to "0"))
            onGetTransportInfo(transportInfo, change)
            onResult?.invoke(transportInfo)
        }
    }

    /**
     * Starts both monitoring loops. Each call cancels the previous jobs first, so repeated calls
     * do not stack loops.
     */
    fun initCastPlayInfo() {
        playbackActive = true
        initCastPlayJob?.cancel()
        initCastPlayJob = CoroutineScope(Dispatchers.IO).launch {
            // The loop ends once playbackActive turns false, which stop and the stop and error
            // thresholds cause. Each pass launches its own request and then waits one second.
            while (playbackActive) {
                getTransportInfo()
                delay(1000)
            }
        }

        volumeWatchJob?.cancel()
        volumeWatchJob = CoroutineScope(Dispatchers.Default).launch {
            // This loop has no exit condition of its own. It ends only when stop, release or a
            // detected replacement cancels it.
            while (true) {
                // 检测 CurrentURI 是否被替换
                if (isMediaReady) {
                    getMediaInfo(onResult = { info ->
                        if (isMediaReady) {
                            val filePath = info["CurrentURI"]
                            Log.d("Morrow", "getMediaInfo: filePath -> $filePath")
                            Log.d("Morrow", "getMediaInfo: castFilePath -> $castFilePath")
                            // Two mismatches are needed before cast_source_replace is reported,
                            // and a matching check does not reset replaceCount, so the mismatches
                            // need not be consecutive.
                            if (castFilePath != filePath) {
                                replaceCount++
                                if (replaceCount >= 2) {
                                    replaceCount = 0
                                    castStateListener?.onCastError("cast_source_replace")
                                    playbackActive = false
                                    initCastPlayJob?.cancel()
                                    volumeWatchJob?.cancel()
                                }
                            }
                        }
                    })
                }
                delay(5000)
            }
        }
    }

    /**
     * Reports through onError at once when there is no Pause action. An empty response counts as
     * success, and any content, including the error map from invoke, goes to onError.
     */
    fun pause(onSuccess: (()-> Unit)? = null, onError: ((String)-> Unit)? = null) {
        if (!supportsPause()) {
            Log.d("Morrow", "MediaRendererModel: pause 播放器不支持暂停功能.....")
            onError?.invoke("播放器不支持暂停功能.....")
            return
        }

        pauseAction?.let { action ->
            CoroutineScope(Dispatchers.IO).launch {
                val result = invoke(action, mapOf("InstanceID" to "0", "Speed" to "1"))
                Log.d("Morrow", "MediaRendererModel: pause result -> $result")
                if (result.isEmpty()) {
                    onSuccess?.invoke()
                } else {
                    onError?.invoke(result.toString())
                }
            }
        }
    }

    /**
     * For video or audio, a successful play also starts monitoring unless polling is already
     * active, so resuming after a pause does not restart the loops.
     */
    fun play(onSuccess: (()-> Unit)? = null, onError: ((String)-> Unit)? = null) {
        playAction?.let { action ->
            CoroutineScope(Dispatchers.IO).launch {
                val result = invoke(action, mapOf("InstanceID" to "0", "Speed" to "1"))
                Log.d("Morrow", "MediaRendererModel: play result -> $result")
                if (result.isEmpty()) {
                    onSuccess?.invoke()
                    if ((CastManager.castType == CastType.VIDEO || CastManager.castType == CastType.AUDIO) && !playbackActive) {
                        // 未在循环检测时才调用 initCastPlayInfo()
                        initCastPlayInfo()
                    }
                } else {
                    onError?.invoke(result.toString())
                }
            }
        }
    }

    /**
     * Returns without a callback when the action has no Unit argument. REL_TIME is preferred over
     * ABS_TIME. If neither is allowed, Unit is left out and only InstanceID and Target are sent.
     */
    fun seek(position: Long, onSuccess: (()-> Unit)? = null, onError: ((String)-> Unit)? = null) {
        seekAction?.let { action ->
            CoroutineScope(Dispatchers.IO).launch {
                val unitArgument = action.findArgument("Unit") ?: return@launch
                val arguments = HashMap<String, String>()
                val allowedValues = unitArgument.relatedStateVariable.allowedValues
                arguments["InstanceID"] = "0"
                if (allowedValues.contains("REL_TIME")) {
                    arguments["Unit"] = "REL_TIME"
                } else if (allowedValues.contains("ABS_TIME")) {
                    arguments["Unit"] = "ABS_TIME"
                }
                arguments["Target"] = TimeUtils.formatTime(position)
                val result = invoke(action, arguments)
                Log.d("Morrow", "MediaRendererModel: seek result -> $result")
                if (result.isEmpty()) {
                    onSuccess?.invoke()
                } else {
                    onError?.invoke(result.toString())
                }
            }
        }
    }

    /**
     * mediaReady and progress are cleared before sending, so the monitoring loops ignore the old
     * media during the change. For video and audio, success sets isMediaReady and starts
     * monitoring. For images no loop starts.
     */
    fun setAVTransportURI(
        filePath: String,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        mediaReady = false
        // 重置进度
        castStateListener?.onProgressChanged(0, 0)
        setAVTransportURIAction?.let { action ->
            CoroutineScope(Dispatchers.IO).launch {
                // The title is the decoded last path segment. It and the URI are HTML-escaped
                // below so that the DIDL-Lite XML stays well formed.
                val title = Uri.decode(getFileName(filePath))
                val fileType = when (CastManager.castType) {
                    CastType.IMAGE -> "object.item.imageItem"
                    CastType.VIDEO -> "object.item.videoItem"
                    CastType.AUDIO -> "object.item.audioItem"
                    // NONE leaves upnp:class empty in the metadata.
                    CastType.NONE -> ""
                }

                val metaData = "<DIDL-Lite " +
                            "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                            "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"><item id=\"id\" parentID=\"0\" restricted=\"0\">" +
                            "<dc:title>${TextUtils.htmlEncode(title)}</dc:title>" +
                            "<upnp:artist>&lt;unknown&gt;</upnp:artist>" +
                            "<upnp:class>$fileType</upnp:class>" +
                            "<dc:date>${dateFormat.format(System.currentTimeMillis())}</dc:date>" +
                            "<res protocolInfo=\"http-get:*:*/*:*\">${TextUtils.htmlEncode(filePath)}</res></item></DIDL-Lite>"

                val result = invoke(
                    action,
                    mapOf("InstanceID" to "0", "CurrentURI" to filePath, "CurrentURIMetaData" to metaData)
                )
                Log.d("Morrow", "MediaRendererModel: setAVTransportURI result -> $result")
                if (result.isEmpty()) {
                    castStateListener?.onCastSuccess()
                    onSuccess?.invoke()
                    if (CastManager.castType == CastType.VIDEO || CastManager.castType == CastType.AUDIO) {
                        // 投屏成功后才开始检测 CurrentURI 是否被替换
                        isMediaReady = true
                        initCastPlayInfo()
                    }
                } else {
                    onError?.invoke(result.toString())
                    // A response with an error key, such as the map invoke builds from an
                    // exception, also raises cast_connect_error.
                    if (result.contains("error")) {
                        castStateListener?.onCastError("cast_connect_error")
                    }
                }
            }
        }
    }

    /**
     * Flags are cleared and loops cancelled before the request is sent, so monitoring stops even
     * if the Stop call fails. Without a Stop action, only onError runs and the loops keep going.
     */
    fun stop(onSuccess: (() -> Unit)? = null, onError: ((String) -> Unit)? = null) {
        stopAction?.let { action ->
            playbackActive = false
            mediaReady = false
            initCastPlayJob?.cancel()
            volumeWatchJob?.cancel()

            CoroutineScope(Dispatchers.IO).launch {
                val result = invoke(action, mapOf("InstanceID" to "0"))
                Log.d("Morrow", "MediaRendererModel: stop result -> $result")
                if (result.isEmpty()) {
                    onSuccess?.invoke()
                } else {
                    onError?.invoke(result.toString())
                }
            }
        } ?: run {
            Log.d("Morrow", "MediaRendererModel: pause 播放器不支持停止功能.....")
            onError?.invoke("播放器不支持停止功能.....")
        }
    }

    /**
     * With stop set to false, playback on the renderer is left alone, while the lock, the loops
     * and the event subscription are still let go.
     */
    fun release(stop: Boolean = true) {
        castFilePath = null
        if (wifiLock?.isHeld == true) {
            wifiLock?.release()
        }

        if (stop) {
            stop()
        }

        initCastPlayJob?.cancel()
        volumeWatchJob?.cancel()
        unsubscribeEvents()
    }

    /**
     * Every action call goes through here. Any exception becomes a one-entry map under the key
     * error holding the message, and the callers that require an empty response treat that map as
     * a failure.
     */
    private suspend fun invoke(action: ServiceAction, arguments: Map<String, String>) = withContext(Dispatchers.IO) {
        try {
            action.execute(arguments, true)
        } catch (e: Exception) {
            mapOf("error" to e.message.toString())
        }
    }

    // RenderingControl Actions

    fun getVolume(onResult: ((Int)-> Unit)? = null, onError: ((String)-> Unit)? = null) {
        // Asks for the Master channel of instance 0. An empty response produces no callback.
        getVolumeAction?.let { action ->
            CoroutineScope(Dispatchers.IO).launch {
                val result = invoke(action, mapOf("InstanceID" to "0", "Channel" to "Master"))
                if (result.isNotEmpty()) {
                    // A missing or non-numeric CurrentVolume yields 0.
                    val volume = result["CurrentVolume"]?.toIntOrNull() ?: 0
                    onResult?.invoke(volume)
                }
            }
        }
    }

    fun getVolumeMute(onResult: ((Boolean)-> Unit)? = null, onError: ((String)-> Unit)? = null) {
        getMuteAction?.let { action ->
            CoroutineScope(Dispatchers.IO).launch {
                // Uses the same Master channel and instance as getVolume.
                val result = invoke(action, mapOf("InstanceID" to "0", "Channel" to "Master"))
                if (result.isNotEmpty()) {
                    // The value passed is true when CurrentMute equals "1".
                    val isMute = result["CurrentMute"] == "1"
                    onResult?.invoke(isMute)
                }
            }
        }
    }

    /**
     * The missing-action check runs inside the coroutine, so onError is called off the caller's
     * thread. The response, including any error map, is passed on without filtering.
     */
    fun getMediaInfo(onResult: ((Map<String, String>) -> Unit)? = null, onError: ((String) -> Unit)? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            val action = getMediaInfoAction
            if (action == null) {
                onError?.invoke("getMediaInfoAction is null")
                return@launch
            }

            val result = invoke(action, mapOf("InstanceID" to "0"))
            onResult?.invoke(result)
        }
    }

    /**
     * pause checks this before sending its request.
     */
    fun supportsPause(): Boolean = pauseAction != null

    /** Plays the media already set on the renderer again, when autoPlay asks for it. */
    fun prepare(autoPlay: Boolean) {
        // Does nothing unless the media is marked ready and the last poll did not see PLAYING.
        if (autoPlay && mediaReady && !isPlaying) play()
    }

    fun subscribeEvents() {
        // Called from init only after the AVTransport service has been found.
        avTransportService?.subscribe(true, null)
    }

    fun unsubscribeEvents() {
        // Called by release after both loops are cancelled.
        avTransportService?.unsubscribe(null)
    }

    fun volume(volume: Int, onSuccess: (()-> Unit)?, onError: ((String)-> Unit)?) {
        setVolumeAction?.let { action ->
            CoroutineScope(Dispatchers.IO).launch {
                // Volume is set only if the action declares a Channel argument. Otherwise the
                // caller gets an error callback.
                action.findArgument("Channel") ?: return@launch onError?.invoke("SetVolume has no Channel") ?: Unit

                // Success is judged by the absence of an errorCode key, not by an empty response
                // as in play or pause. The level is sent as its decimal string on the Master
                // channel.
                val result = invoke(action, mapOf("InstanceID" to "0", "Channel" to "Master", "DesiredVolume" to volume.toString()))
                if (result.isNotEmpty() && result.containsKey("errorCode")) {
                    onError?.invoke(result.toString())
                } else {
                    onSuccess?.invoke()
                }
            }
        }
    }

    companion object
}
