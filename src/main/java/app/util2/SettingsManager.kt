package app.util2

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object SettingsManager {

    /**
     * Every setter writes through this store, so init must run before any setter, or the lateinit
     * access throws.
     */
    private lateinit var sharedPreferences: RecorderSettings

    // 内存缓存
    private var hardwareAccelerated: Boolean = true
    private var loopPlayback = true
    private var notificationsEnabled = true
    private var autoPlayEnabled = true
    private var timeoutMs = 10000
    private var bufferSize = 0
    private var volumeLevel = 80
    private var audioCodec: String? = null
    private var cameraLensFacing = 0
    private var subtitlesEnabled = false
    private var shuffleEnabled = false
    private var repeatEnabled = false
    /**
     * Left unset until init or saveVideoResolution; getVideoResolution throws if called first.
     */
    private lateinit var videoResolution: String
    private var downloadPath: String? = null
    private var backupPath: String? = null
    private var historyLimit = 15
    private var sampleRateHz = 44100
    private var channelCount = 1
    private var encoderPreset = 1
    private var muteEnabled = false
    private var cameraWidth = 0
    private var pausedOnBackground = false
    private var retryLimit = 1

    // ========== 设置项 ==========

    /**
     * 是否启用硬件加速；Android Q 及以上不保存该开关，关闭时只把 bufferSize 置 0
     */
    fun setHardwareAccelerated(enabled: Boolean) {
        // On Q and later nothing is stored and hardwareAccelerated keeps its loaded value; turning
        // off only resets bufferSize to 0, and turning on does nothing.
        if (AndroidUtils.isAndroidQOrLater()) {
            if (!enabled) {
                setBufferSize(0)
            }
        } else {
            sharedPreferences.setAudioRecord(enabled)
            hardwareAccelerated = enabled
        }
    }

    /**
     * 循环播放开关；temporary 为 true 时只改内存值，否则写入设置
     */
    fun setLoopPlayback(enabled: Boolean, temporary: Boolean = false) {
        if (temporary) {
            loopPlayback = enabled
        } else {
            // The persisted path updates autoPlayEnabled, not loopPlayback;
            // resetLoopPlaybackEnabled later copies it across.
            sharedPreferences.setLoopPlayback(enabled)
            autoPlayEnabled = enabled
        }
    }


    /** 是否随机播放；temporary 为 true 时只改内存值 */
    fun setShuffleEnabled(enabled: Boolean, temporary: Boolean = false) {
        if (temporary) {
            shuffleEnabled = enabled
        } else {
            // The persisted value lands in pausedOnBackground, while the temporary one lands in
            // shuffleEnabled; init loads both from the same stored key.
            sharedPreferences.setEnableHandPainted(enabled)
            pausedOnBackground = enabled
        }
    }
    /** 是否重复播放 */
    fun setRepeatEnabled(enabled: Boolean, temporary: Boolean = false) {
        if (temporary) {
            repeatEnabled = enabled
        } else {
            // The persisted value lands in muteEnabled, while the temporary one lands in
            // repeatEnabled; init copies muteEnabled into repeatEnabled.
            sharedPreferences.setEnableShotBall(enabled)
            muteEnabled = enabled
        }
    }


    /**
     * 是否启用通知
     */
    fun setNotificationsEnabled(enabled: Boolean) {
        sharedPreferences.setFirstUpgrade(enabled)
        notificationsEnabled = enabled
    }

    /**
     * 超时阈值
     */
    fun setTimeoutMs(value: Int) {
        sharedPreferences.setVideoBitrate(value)
        timeoutMs = value
    }

    /**
     * 音频编解码器标识
     */
    fun setAudioCodec(value: String) {
        sharedPreferences.setVideoCodec(value)
        audioCodec = value
    }

    /**
     * 播放历史最大保留条数
     */
    fun setHistoryLimit(value: Int) {
        sharedPreferences.setVideoFrameRate(value)
        historyLimit = value
    }

    /**
     * 是否显示字幕
     */
    fun setSubtitlesEnabled(enabled: Boolean) {
        sharedPreferences.setLandScape(enabled)
        subtitlesEnabled = enabled
    }

    /**
     * 视频分辨率标识
     */
    fun saveVideoResolution(videoResolution: String) {
        sharedPreferences.setVideoResolution(videoResolution)
        setVideoResolutionValue(videoResolution)
    }


    // ========== 布尔型开关 ==========

    fun setBooleanPreference(key: String, value: Boolean) {
        sharedPreferences.setBooleanPreference(key, value)
    }
    fun hasPref(key: String): Boolean {
        // Reads the stored boolean for the key, so the result is the saved value, not whether the
        // key exists.
        return sharedPreferences.getBooleanPreference(key)
    }

    // ========== Getter（从内存获取，初始化时已加载）==========

    fun resetLoopPlaybackEnabled() {
        // Restores loopPlayback from the persisted value after a temporary change.
        this.loopPlayback = autoPlayEnabled
    }

    fun setLoopPlaybackLocal(value: Boolean) {
        loopPlayback = value
    }

    fun setVideoResolutionValue(to_value: String) {
        videoResolution = to_value
    }


    /** 获取是否后台暂停 */
    fun getPausedOnBackground(): Boolean = pausedOnBackground

    /** 获取是否静音 */
    fun getMuteEnabled(): Boolean = muteEnabled

    /** 获取是否随机播放 */
    fun getShuffleEnabled(): Boolean = shuffleEnabled

    /** 获取重复播放 */
    fun getRepeatEnabled(): Boolean = repeatEnabled


    /**
     * Stored through setCameraXWidth and read back in init from getCameraXWidth2.
     */
    fun setCameraWidth(value: Int) {
        sharedPreferences.setCameraXWidth(value)
        cameraWidth = value
    }

    fun setCameraLensFacing(value: Int) {
        sharedPreferences.setCameraMode(value)
        cameraLensFacing = value
    }

    /**
     * 获取超时阈值
     */
    fun getTimeoutMs(): Int = timeoutMs
    fun getCameraWidth(): Int = cameraWidth


    /**
     * 备份路径
     */
    fun setBackupPath(value: String) {
        // The backup path goes through setAudioCodec, and init reads it from getAudioCodec2; it is
        // separate from audioCodec.
        sharedPreferences.setAudioCodec(value)
        this.backupPath = value
    }

    /**
     * 音频编解码器标识
     */
    fun getAudioCodec(): String? = audioCodec


    fun setBufferSize(value: Int) {
        sharedPreferences.setAudioRecordMode(value)
        this.bufferSize = value
    }

    fun getBufferSize(): Int = bufferSize

    /**
     * 最大播放历史条数
     */
    fun getHistoryLimit(): Int = historyLimit

    /**
     * 是否启用硬件加速
     */
    fun isHardwareAccelerated(): Boolean = hardwareAccelerated

    /**
     * 是否循环播放
     */
    fun isLoopPlayback(): Boolean = loopPlayback

    /**
     * 是否启用通知
     */
    fun isNotificationsEnabled(): Boolean = notificationsEnabled

    /**
     * 是否自动播放
     */
    fun isAutoPlayEnabled(): Boolean = autoPlayEnabled

    /**
     * 默认是否显示字幕
     */
    fun isSubtitlesEnabled(): Boolean = subtitlesEnabled

    /**
     * 默认视频分辨率标识
     */
    fun getVideoResolution(): String {
        return videoResolution
    }

    fun getSampleRateHz(): Int = sampleRateHz

    /** 获取声道数 */
    fun getChannelCount(): Int = channelCount

    /** 获取编码器预设 */
    fun getEncoderPreset(): Int = encoderPreset

    /** 获取下载路径 */
    fun getDownloadPath(): String? = downloadPath

    /** 获取备份路径 */
    fun getBackupPath(): String? = backupPath

    /** 获取悬浮摄像头的镜头朝向（0 为前置） */
    fun getCameraLensFacing(): Int = cameraLensFacing

    /**
     * Set only by init; no setter here changes it.
     */
    fun getRetryLimit(): Int = retryLimit

    // ========== 初始化 ==========

    fun init(context: Context) {
        // Each field below is read once from the store; later changes made elsewhere in the store
        // are not seen until init runs again.
        sharedPreferences = RecorderSettings(context)

        this.hardwareAccelerated = sharedPreferences.getAudioRecord2()
        this.bufferSize = sharedPreferences.getAudioRecordMode2()
        this.notificationsEnabled = sharedPreferences.getFirstUpgrade2()
        this.audioCodec = sharedPreferences.getVideoCodec2()
        this.subtitlesEnabled = sharedPreferences.getLandScape2()
        this.historyLimit = sharedPreferences.getVideoFrameRate2()
        this.timeoutMs = sharedPreferences.getVideoBitrate2()
        this.retryLimit = sharedPreferences.getVideoFrameInterval2()
        // Throws if no video resolution is stored, because of the !!.
        setVideoResolutionValue(sharedPreferences.getVideoResolution2()!!)
        this.downloadPath = sharedPreferences.getAvcProfile2()
        this.backupPath = sharedPreferences.getAudioCodec2()
        this.volumeLevel = sharedPreferences.getAudioBitrate2()
        this.sampleRateHz = sharedPreferences.getAudioSampleRate2()
        this.channelCount = sharedPreferences.getAudioProfile2()
        this.encoderPreset = sharedPreferences.getAudioChannelCount2()
        this.loopPlayback = sharedPreferences.getEnableFloat2()
        // autoPlayEnabled starts equal to loopPlayback, so a temporary loop change can be undone
        // with resetLoopPlaybackEnabled.
        this.autoPlayEnabled = loopPlayback
        this.muteEnabled = sharedPreferences.getEnableShotBall2()
        this.repeatEnabled = muteEnabled
        this.pausedOnBackground = sharedPreferences.getEnableHandPainted2()
        // Each pair starts equal and only splits after a temporary or a persisted change.
        this.shuffleEnabled = pausedOnBackground
        this.cameraWidth = sharedPreferences.getCameraXWidth2()
        this.cameraLensFacing = sharedPreferences.getCameraMode2()

    }

    /**
     * Loaded in init only; nothing here sets it.
     */
    fun getVolumeLevel(): Int = volumeLevel


}
