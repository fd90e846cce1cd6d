/*
 * Detects shakes from accelerometer readings. start resets the filter and registers this object as
 * the listener. onSensorChanged then feeds the change in total acceleration into a decaying sum
 * and fires the callback when the sum passes the threshold, at most once per second.
 */
package app.util2

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import listener.SensorCallback
import kotlin.math.sqrt

/**
 * 摇一摇检测（加速度计）
 */
object ShakeDetector : SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private lateinit var sensorCallback: SensorCallback

    // === 检测参数 ===
    private var threshold = 0.0    // 触发阈值
    private var smoothedShake = 0.0   // 平滑后的晃动量
    private var lastMagnitude = 0.0 // 上一次的加速度总量
    private var lastShakeTime = 0L    // 上次触发的时间
    private val DEBOUNCE_INTERVAL = 1000L

    // 注册加速度计传感器
    fun start(context: Context, callback: SensorCallback) {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorCallback = callback
        // Starting from standard gravity keeps the first reading of a device at rest from
        // producing a large diff.
        lastMagnitude = SensorManager.GRAVITY_EARTH.toDouble()
        smoothedShake = 0.0
        threshold = 8.0

        // 注册加速度计监听
        sensorManager.registerListener(
            this,
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_UI // UI 级别的采样频率
        )
    }

    fun stop() {
        try {
            sensorManager.unregisterListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {

        val (x, y, z) = event.values.map { it.toDouble() }
        // L = √(x² + y² + z²) → 总重力加速度（所有方向力的总和）
        val currentMagnitude = sqrt(x * x + y * y + z * z)

        // 1.当前总重力 → 减去「上一次的总重力」→ diff = 你乱晃幅度
        // F = currentMagnitude - lastMagnitude  ；静止时 F ≈ 0
        val diff = currentMagnitude - lastMagnitude
        // Only changes between readings count, so a steady tilt gives a diff near 0. For example,
        // a jump from 9.8 to 19.8 adds 10, which alone passes the threshold of 8, while the 0.9
        // decay lets small jitters fade.
        lastMagnitude = currentMagnitude

        // 2.旧值衰减为 0.9 倍后加上本次差值 = 平滑滤波
        smoothedShake = smoothedShake * 0.90f + diff

        // 3. 判断是否超过阈值 并 离上一次检测,至少1秒
        if (smoothedShake > threshold) {
            val now = SystemClock.elapsedRealtime()
            // lastShakeTime starts at 0, so the first shake passes as long as more than a second
            // has passed since boot. elapsedRealtime is not affected by wall-clock changes.
            if (now - lastShakeTime > DEBOUNCE_INTERVAL) {
                lastShakeTime = now
                sensorCallback.onShake()
            }
        }
    }
}
