/*
 * A single-method callback that is not a fun interface, so Kotlin callers implement it with an
 * object expression.
 */
package listener

/** Told when the device is shaken. */
interface SensorCallback {
    fun onShake()
}
