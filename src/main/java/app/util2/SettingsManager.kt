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
    private var audioRecordEnabled: Boolean = true
    private var temporaryFloatWindowEnabled = true
    private var firstUpgrade = true
    private var floatWindowEnabled = true
    private var videoBitrate = 10000
    private var audioRecordMode = 0
    private var audioBitrate = 80
    private var videoCodec: String? = null
    private var cameraLensFacing = 0
    private var landscape = false
    private var temporaryHandPaintEnabled = false
    private var temporaryShotBallEnabled = false
    /**
     * Left unset until init or saveVideoResolution; getVideoResolution throws if called first.
     */
    private lateinit var videoResolution: String
    private var avcProfile: String? = null
    private var audioCodec: String? = null
    private var videoFrameRate = 15
    private var sampleRateHz = 44100
    private var audioProfile = 1
    private var audioChannelCount = 1
    private var shotBallEnabled = false
    private var cameraWidth = 0
    private var handPaintEnabled = false
    private var videoIFrameInterval = 1

    // ========== 设置项 ==========

    /**
     * 是否录制音频；Android Q 及以上不保存该开关，关闭时只把 audioRecordMode 置 0
     */
    fun setAudioRecordEnabled(enabled: Boolean) {
        // On Q and later nothing is stored and audioRecordEnabled keeps its loaded value; turning
        // off only resets audioRecordMode to 0, and turning on does nothing.
        if (AndroidUtils.isAndroidQOrLater()) {
            if (!enabled) {
                setAudioRecordMode(0)
            }
        } else {
            sharedPreferences.setAudioRecord(enabled)
            audioRecordEnabled = enabled
        }
    }

    /**
     * 悬浮窗开关；temporary 为 true 时只改内存值，否则写入设置
     */
    fun setFloatWindowEnabled(enabled: Boolean, temporary: Boolean = false) {
        if (temporary) {
            temporaryFloatWindowEnabled = enabled
        } else {
            // The persisted path updates floatWindowEnabled, not temporaryFloatWindowEnabled;
            // resetTemporaryFloatWindowEnabled later copies it across.
            sharedPreferences.setLoopPlayback(enabled)
            floatWindowEnabled = enabled
        }
    }


    /** 是否启用手绘；temporary 为 true 时只改内存值 */
    fun setHandPaintEnabled(enabled: Boolean, temporary: Boolean = false) {
        if (temporary) {
            temporaryHandPaintEnabled = enabled
        } else {
            // The persisted value lands in handPaintEnabled, while the temporary one lands in
            // temporaryHandPaintEnabled; init loads both from the same stored key.
            sharedPreferences.setEnableHandPainted(enabled)
            handPaintEnabled = enabled
        }
    }
    /** 是否启用截图悬浮球；temporary 为 true 时只改内存值 */
    fun setShotBallEnabled(enabled: Boolean, temporary: Boolean = false) {
        if (temporary) {
            temporaryShotBallEnabled = enabled
        } else {
            // The persisted value lands in shotBallEnabled, while the temporary one lands in
            // temporaryShotBallEnabled; init copies shotBallEnabled into temporaryShotBallEnabled.
            sharedPreferences.setEnableShotBall(enabled)
            shotBallEnabled = enabled
        }
    }


    /**
     * 是否尚未做首次升级的录音来源迁移
     */
    fun setFirstUpgrade(enabled: Boolean) {
        sharedPreferences.setFirstUpgrade(enabled)
        firstUpgrade = enabled
    }

    /**
     * 视频码率（kbps）
     */
    fun setVideoBitrate(value: Int) {
        sharedPreferences.setVideoBitrate(value)
        videoBitrate = value
    }

    /**
     * 视频编码器名称
     */
    fun setVideoCodec(value: String) {
        sharedPreferences.setVideoCodec(value)
        videoCodec = value
    }

    /**
     * 视频帧率
     */
    fun setVideoFrameRate(value: Int) {
        sharedPreferences.setVideoFrameRate(value)
        videoFrameRate = value
    }

    /**
     * 是否横屏录制
     */
    fun setLandscape(enabled: Boolean) {
        sharedPreferences.setLandScape(enabled)
        landscape = enabled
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
    fun getBooleanPreference(key: String): Boolean {
        // Reads the stored boolean for the key, so the result is the saved value, not whether the
        // key exists.
        return sharedPreferences.getBooleanPreference(key)
    }

    // ========== Getter（从内存获取，初始化时已加载）==========

    fun resetTemporaryFloatWindowEnabled() {
        // Restores temporaryFloatWindowEnabled from the persisted value after a temporary change.
        this.temporaryFloatWindowEnabled = floatWindowEnabled
    }

    fun setTemporaryFloatWindowEnabled(value: Boolean) {
        temporaryFloatWindowEnabled = value
    }

    fun setVideoResolutionValue(to_value: String) {
        videoResolution = to_value
    }


    /** 获取是否启用手绘 */
    fun getHandPaintEnabled(): Boolean = handPaintEnabled

    /** 获取是否启用截图悬浮球 */
    fun getShotBallEnabled(): Boolean = shotBallEnabled

    /** 获取手绘开关的临时值 */
    fun getTemporaryHandPaintEnabled(): Boolean = temporaryHandPaintEnabled

    /** 获取截图悬浮球开关的临时值 */
    fun getTemporaryShotBallEnabled(): Boolean = temporaryShotBallEnabled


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
     * 获取视频码率（kbps）
     */
    fun getVideoBitrate(): Int = videoBitrate
    fun getCameraWidth(): Int = cameraWidth


    /**
     * 音频编码器名称
     */
    fun setAudioCodec(value: String) {
        // The audio codec goes through setAudioCodec, and init reads it from getAudioCodec2; it is
        // separate from videoCodec.
        sharedPreferences.setAudioCodec(value)
        this.audioCodec = value
    }

    /**
     * 视频编码器名称
     */
    fun getVideoCodec(): String? = videoCodec


    fun setAudioRecordMode(value: Int) {
        sharedPreferences.setAudioRecordMode(value)
        this.audioRecordMode = value
    }

    fun getAudioRecordMode(): Int = audioRecordMode

    /**
     * 视频帧率
     */
    fun getVideoFrameRate(): Int = videoFrameRate

    /**
     * 是否录制音频
     */
    fun isAudioRecordEnabled(): Boolean = audioRecordEnabled

    /**
     * 悬浮窗开关的临时值
     */
    fun isTemporaryFloatWindowEnabled(): Boolean = temporaryFloatWindowEnabled

    /**
     * 是否尚未做首次升级的录音来源迁移
     */
    fun isFirstUpgrade(): Boolean = firstUpgrade

    /**
     * 是否启用悬浮窗
     */
    fun isFloatWindowEnabled(): Boolean = floatWindowEnabled

    /**
     * 是否横屏录制
     */
    fun isLandscape(): Boolean = landscape

    /**
     * 默认视频分辨率标识
     */
    fun getVideoResolution(): String {
        return videoResolution
    }

    fun getSampleRateHz(): Int = sampleRateHz

    /** 获取音频 AAC profile */
    fun getAudioProfile(): Int = audioProfile

    /** 获取声道数 */
    fun getAudioChannelCount(): Int = audioChannelCount

    /** 获取 AVC profile 名称 */
    fun getAvcProfile(): String? = avcProfile

    /** 获取音频编码器名称 */
    fun getAudioCodec(): String? = audioCodec

    /** 获取悬浮摄像头的镜头朝向（0 为前置） */
    fun getCameraLensFacing(): Int = cameraLensFacing

    /**
     * Set only by init; no setter here changes it.
     */
    fun getVideoIFrameInterval(): Int = videoIFrameInterval

    // ========== 初始化 ==========

    fun init(context: Context) {
        // Each field below is read once from the store; later changes made elsewhere in the store
        // are not seen until init runs again.
        sharedPreferences = RecorderSettings(context)

        this.audioRecordEnabled = sharedPreferences.getAudioRecord2()
        this.audioRecordMode = sharedPreferences.getAudioRecordMode2()
        this.firstUpgrade = sharedPreferences.getFirstUpgrade2()
        this.videoCodec = sharedPreferences.getVideoCodec2()
        this.landscape = sharedPreferences.getLandScape2()
        this.videoFrameRate = sharedPreferences.getVideoFrameRate2()
        this.videoBitrate = sharedPreferences.getVideoBitrate2()
        this.videoIFrameInterval = sharedPreferences.getVideoFrameInterval2()
        // Throws if no video resolution is stored, because of the !!.
        setVideoResolutionValue(sharedPreferences.getVideoResolution2()!!)
        this.avcProfile = sharedPreferences.getAvcProfile2()
        this.audioCodec = sharedPreferences.getAudioCodec2()
        this.audioBitrate = sharedPreferences.getAudioBitrate2()
        this.sampleRateHz = sharedPreferences.getAudioSampleRate2()
        this.audioProfile = sharedPreferences.getAudioProfile2()
        this.audioChannelCount = sharedPreferences.getAudioChannelCount2()
        this.temporaryFloatWindowEnabled = sharedPreferences.getEnableFloat2()
        // floatWindowEnabled starts equal to temporaryFloatWindowEnabled, so a temporary change can
        // be undone with resetTemporaryFloatWindowEnabled.
        this.floatWindowEnabled = temporaryFloatWindowEnabled
        this.shotBallEnabled = sharedPreferences.getEnableShotBall2()
        this.temporaryShotBallEnabled = shotBallEnabled
        this.handPaintEnabled = sharedPreferences.getEnableHandPainted2()
        // Each pair starts equal and only splits after a temporary or a persisted change.
        this.temporaryHandPaintEnabled = handPaintEnabled
        this.cameraWidth = sharedPreferences.getCameraXWidth2()
        this.cameraLensFacing = sharedPreferences.getCameraMode2()

    }

    /**
     * Loaded in init only; nothing here sets it.
     */
    fun getAudioBitrate(): Int = audioBitrate


}
