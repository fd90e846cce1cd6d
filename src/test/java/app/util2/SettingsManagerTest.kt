/*
 * Tests SettingsManager and PlayerSettings storage: a fresh init after installEncoders names the
 * installed encoders and a 720×1280 resolution; changed settings are then read back by calling
 * init and loadSettings again, as a restart would.
 */
package app.util2

import app.player.PlayerSettings
import device.installEncoders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The settings store: defaults on a fresh install, and each setting read back after a restart. */
@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun freshInstallNamesTheDeviceEncoderAndKeepsChangesAcrossRestarts() {
        installEncoders()
        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        // The codec defaults come from the installed encoders, so installEncoders runs before
        // init.
        assertEquals("c2.fake.avc.encoder", SettingsManager.getVideoCodec())
        assertEquals("c2.fake.aac.encoder", SettingsManager.getAudioCodec())
        assertEquals("720×1280", SettingsManager.getVideoResolution())
        assertTrue(PlayerSettings.startCountDown)

        SettingsManager.setVideoBitrate(8000)
        SettingsManager.saveVideoResolution("540×960")
        SettingsManager.setShotBallEnabled(true)
        SettingsManager.setFloatWindowEnabled(false, temporary = true)
        PlayerSettings.setStartCountDown(false)

        // A second init and loadSettings re-read storage, so only stored values come back.
        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        assertEquals(8000, SettingsManager.getVideoBitrate())
        assertEquals("540×960", SettingsManager.getVideoResolution())
        assertTrue(SettingsManager.getShotBallEnabled())
        // A temporary change is not stored.
        assertTrue(SettingsManager.isTemporaryFloatWindowEnabled())
        assertFalse(PlayerSettings.startCountDown)
    }
}
