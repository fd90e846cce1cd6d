/*
 * Checks the resolution and bit-rate validators against the encoders installEncoders adds, with
 * SettingsManager initialised first.
 */
package app.codec

import app.util2.SettingsManager
import device.installEncoders
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings lists are checked against the device's video encoder. */
@RunWith(RobolectricTestRunner::class)
class CodecCapabilitiesTest {
    @Test
    fun resolutionsBeyondTheEncoderAreRefused() {
        installEncoders()
        SettingsManager.init(RuntimeEnvironment.getApplication())
        // Written with the × sign, and small enough for the installed encoder.
        assertTrue(CodecCapabilities.isValidResolution("176×144"))
        assertFalse(CodecCapabilities.isValidResolution("1080×1920"))
        // The letter x is refused as a separator, even for a size SettingsManagerTest reads back
        // as 720×1280.
        assertFalse(CodecCapabilities.isValidResolution("720x1280"))
        // A non-numeric bit rate is refused.
        assertFalse(CodecCapabilities.isValidBitRate("fast"))
    }
}
