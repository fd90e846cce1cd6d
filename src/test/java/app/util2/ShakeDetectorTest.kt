/*
 * Registers a test accelerometer with Robolectric's sensor manager, starts ShakeDetector and feeds
 * it z-axis readings while counting onShake calls. 9.8 is gravity at rest; 20 and 30 make a hard
 * shake.
 */
package app.util2

import android.hardware.Sensor
import android.hardware.SensorManager
import listener.SensorCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Shake to pause: a hard shake is reported once a second at most; holding still is not. */
@RunWith(RobolectricTestRunner::class)
class ShakeDetectorTest {
    @Test
    fun hardShakeIsReportedOncePerSecond() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(SensorManager::class.java)
        val accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(manager).addSensor(accelerometer)
        var shakes = 0
        ShakeDetector.start(app, object : SensorCallback { override fun onShake() { shakes++ } })
        // Each value becomes one event with x and y at 0.
        fun feed(vararg z: Float) = z.forEach {
            shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, it)).build()
            )
        }
        // Robolectric's clock moves only when advanced; 5 s lifts it well past zero before the
        // first reading.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        feed(9.8f, 9.8f, 9.8f)
        // Gravity alone, however often, is no shake.
        assertEquals(0, shakes)
        feed(20f, 30f)
        // 20 then 30 make one report, not two.
        assertEquals(1, shakes)
        feed(9.8f, 20f, 30f)
        // A second shake within the same second is not reported.
        assertEquals(1, shakes)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        feed(9.8f, 20f, 30f)
        assertEquals(2, shakes)
        // Stopped so nothing stays registered for later tests.
        ShakeDetector.stop()
    }
}
