package app.player

import android.content.Context
import app.util2.RecorderSettings

// 播放器设置类，用于保存和加载播放器的各种设置
object PlayerSettings {
    // 是否记住播放
    var rememberPlayback: Boolean = false
        /**
         * Defaults stand until loadSettings runs; the setters here and below are the only writers.
         */
        private set

    // 是否自动播放
    var autoPlay: Boolean = true
        private set

    // 是否循环播放，只在加载时读取
    private var loopEnabled: Boolean = false

    // 是否显示进度
    var showProgress: Boolean = true
        private set

    // 是否保持屏幕常亮
    var keepScreenOn: Boolean = false
        private set

    // 是否隐藏控件
    var hideControls: Boolean = true
        private set

    // 是否锁定方向
    var lockOrientation: Boolean = false
        private set

    // 缩放比例
    var zoomLevel: Float = 0f
        private set

    // 播放速率
    var playbackSpeed: Float = 0f
        private set

    // 显示模式
    var displayMode: Int = 0
        private set

    // 音量等级
    var volumeLevel: Int = 0
        private set

    // 拖动步长
    var seekStep: Int = 0
        private set

    // 用于实际的设置数据存储和读取
    private lateinit var sharedPreferences: RecorderSettings

    // 加载播放器设置
    // 从SharedPreferences中读取播放器设置
    fun loadSettings(context: Context) {
        sharedPreferences = RecorderSettings(context)
        rememberPlayback = sharedPreferences.getNoMoreRequestFloatingWindow2()
        autoPlay = sharedPreferences.getMainGuide2()
        loopEnabled = sharedPreferences.getRecordGuide2()
        showProgress = sharedPreferences.getStartCountDown2()
        keepScreenOn = sharedPreferences.getShakeEnable2()
        hideControls = sharedPreferences.getShotTipEnable2()
        lockOrientation = sharedPreferences.getShotSoundEnable2()
        zoomLevel = sharedPreferences.getEraseSize2()
        seekStep = sharedPreferences.getBrushShape2()
        volumeLevel = sharedPreferences.getBrushColorX2()
        displayMode = sharedPreferences.getBrushColor2()
        playbackSpeed = sharedPreferences.getBrushSize2()
    }

    // 设置显示模式，将设置存储到SharedPreferences,并且更新全局变量
    fun setDisplayMode(mode: Int) {
        // The store is written before the field, so if the write throws, the field keeps its old
        // value. The other setters use the same order.
        sharedPreferences.setBrushColor(mode)
        displayMode = mode
    }

    // 设置音量等级
    fun setVolumeLevel(volume: Int) {
        sharedPreferences.setBrushColorX(volume)
        volumeLevel = volume
    }

    // 设置拖动步长
    fun setSeekStep(step: Int) {
        sharedPreferences.setBrushShape(step)
        seekStep = step
    }

    // 设置播放速率
    fun setPlaybackSpeed(speed: Float) {
        sharedPreferences.setBrushSize(speed)
        playbackSpeed = speed
    }

    // 设置缩放比例
    fun setZoomLevel(zoom: Float) {
        sharedPreferences.setEraseSize(zoom)
        zoomLevel = zoom
    }

    // 设置自动播放
    fun setAutoPlay(autoPlay: Boolean) {
        sharedPreferences.setMainGuide(autoPlay)
        this.autoPlay = autoPlay
    }

    // 设置记住播放
    fun setRememberPlayback(remember: Boolean) {
        sharedPreferences.setNoMoreRequestFloatingWindow(remember)
        rememberPlayback = remember
    }

    // 设置保持屏幕常亮
    fun setKeepScreenOn(keepOn: Boolean) {
        sharedPreferences.setShakeEnable(keepOn)
        keepScreenOn = keepOn
    }

    // 设置隐藏控件
    fun setHideControls(hide: Boolean) {
        sharedPreferences.setShotTipEnable(hide)
        hideControls = hide
    }

    // 设置锁定方向
    fun setLockOrientation(lock: Boolean) {
        sharedPreferences.setShotSoundEnable(lock)
        lockOrientation = lock
    }

    // 设置显示进度
    fun setShowProgress(show: Boolean) {
        sharedPreferences.setStartCountDown(show)
        showProgress = show
    }
}
