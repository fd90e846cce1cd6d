/*
 * Keeps the recording screen's settings in memory, mirrored from a RecorderSettings store.
 * loadSettings must run before any setter, because it creates the lateinit store; a setter called
 * first throws UninitializedPropertyAccessException. Until then every property holds its declared
 * default. Each public setter writes the store first and then the field, and the private setters
 * make these methods the only way callers change a value.
 */
package app.player

import android.content.Context
import app.util2.RecorderSettings

// 录屏界面设置类（引导、倒计时、摇一摇、截图、画笔），用于保存和加载这些设置
object PlayerSettings {
    // 是否不再请求悬浮窗权限
    var noMoreRequestFloatingWindow: Boolean = false
        private set

    // 是否显示首页引导
    var mainGuide: Boolean = true
        private set

    // 录制引导标记，只在加载时读取
    private var recordGuide: Boolean = false

    // 开始录制前是否倒计时
    var startCountDown: Boolean = true
        private set

    // 是否启用摇一摇
    var shakeEnabled: Boolean = false
        private set

    // 是否显示截图提示
    var shotTipEnabled: Boolean = true
        private set

    // 是否播放截图声音
    var shotSoundEnabled: Boolean = false
        private set

    // 橡皮擦大小
    var eraseSize: Float = 0f
        private set

    // 画笔粗细
    var brushSize: Float = 0f
        private set

    // 画笔颜色
    var brushColor: Int = 0
        private set

    // 画笔颜色 X
    var brushColorX: Int = 0
        private set

    // 画笔形状（0 画笔，1 直线，2 箭头，3 矩形，4 椭圆）
    var brushShape: Int = 0
        private set

    // 用于实际的设置数据存储和读取
    private lateinit var sharedPreferences: RecorderSettings

    // 加载设置
    // 从SharedPreferences中读取设置
    fun loadSettings(context: Context) {
        // Each call builds a fresh store and re-reads every value, so calling it again replaces
        // in-memory values with whatever the store returns.
        sharedPreferences = RecorderSettings(context)
        noMoreRequestFloatingWindow = sharedPreferences.getNoMoreRequestFloatingWindow2()
        mainGuide = sharedPreferences.getMainGuide2()
        // Read into a private field with no getter, so callers of this object cannot see it.
        recordGuide = sharedPreferences.getRecordGuide2()
        startCountDown = sharedPreferences.getStartCountDown2()
        shakeEnabled = sharedPreferences.getShakeEnable2()
        shotTipEnabled = sharedPreferences.getShotTipEnable2()
        shotSoundEnabled = sharedPreferences.getShotSoundEnable2()
        eraseSize = sharedPreferences.getEraseSize2()
        // The stored value is taken as is; nothing here checks it against the 0–4 range listed for
        // brushShape.
        brushShape = sharedPreferences.getBrushShape2()
        brushColorX = sharedPreferences.getBrushColorX2()
        brushColor = sharedPreferences.getBrushColor2()
        brushSize = sharedPreferences.getBrushSize2()
    }

    // 设置画笔颜色，将设置存储到SharedPreferences,并且更新全局变量
    fun setBrushColor(color: Int) {
        // The store is written before the field, so if the write throws, brushColor keeps its old
        // value; the other setters follow the same order.
        sharedPreferences.setBrushColor(color)
        brushColor = color
    }

    // 设置画笔颜色 X
    fun setBrushColorX(colorX: Int) {
        sharedPreferences.setBrushColorX(colorX)
        brushColorX = colorX
    }

    // 设置画笔形状
    fun setBrushShape(shape: Int) {
        sharedPreferences.setBrushShape(shape)
        brushShape = shape
    }

    // 设置画笔粗细
    fun setBrushSize(size: Float) {
        sharedPreferences.setBrushSize(size)
        brushSize = size
    }

    // 设置橡皮擦大小
    fun setEraseSize(size: Float) {
        sharedPreferences.setEraseSize(size)
        eraseSize = size
    }

    // 设置首页引导
    fun setMainGuide(mainGuide: Boolean) {
        sharedPreferences.setMainGuide(mainGuide)
        this.mainGuide = mainGuide
    }

    // 设置不再请求悬浮窗权限
    fun setNoMoreRequestFloatingWindow(noMore: Boolean) {
        sharedPreferences.setNoMoreRequestFloatingWindow(noMore)
        noMoreRequestFloatingWindow = noMore
    }

    // 设置摇一摇
    fun setShakeEnabled(enabled: Boolean) {
        sharedPreferences.setShakeEnable(enabled)
        shakeEnabled = enabled
    }

    // 设置截图提示
    fun setShotTipEnabled(enabled: Boolean) {
        sharedPreferences.setShotTipEnable(enabled)
        shotTipEnabled = enabled
    }

    // 设置截图声音
    fun setShotSoundEnabled(enabled: Boolean) {
        sharedPreferences.setShotSoundEnable(enabled)
        shotSoundEnabled = enabled
    }

    // 设置录制倒计时
    fun setStartCountDown(enabled: Boolean) {
        sharedPreferences.setStartCountDown(enabled)
        startCountDown = enabled
    }
}
