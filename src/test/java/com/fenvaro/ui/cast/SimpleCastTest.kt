/*
 * Tests the SimpleCast entry points from a plain AppCompatActivity on a faked Wi-Fi. The result
 * launcher is registered after create and before start. Each test then reads the activities that
 * were started: the device search when no renderer is connected, the matching controller once one
 * is, and nothing when the path is empty. The cast type and the current media bean are read back
 * from the shared managers.
 */
package com.fenvaro.ui.cast

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import com.fenvaro.cast_component.data.enums.CastType
import com.fenvaro.ui.cast.ui.activity.controller.ImageControllerActivity
import com.fenvaro.ui.cast.ui.activity.controller.MediaControllerActivity
import com.fenvaro.ui.cast.ui.activity.search.SearchDeviceActivity
import device.CastDevice
import launcher.ResultLauncher
import manager.CastManager
import media.CastMediaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SimpleCastTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var launcher: ResultLauncher<Intent, ActivityResult>

    @Before
    fun setUp() {
        CastTestSupport.onWifi()
        // Built only through create, so the launcher can be registered before start, the window in
        // which activity result callers may be registered.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        activity = controller.get()
        launcher = ResultLauncher.register(activity)
        controller.start().resume()
    }

    @Test
    fun castVideoGoesToTheSearchThenToTheControllerOnceConnected() {
        val path = CastTestSupport.mediaFile("clip.mp4").path
        SimpleCast.castVideo(activity, launcher, path)

        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SearchDeviceActivity::class.java.name, search.intent.component?.className)
        // The default here is true, so a false result means the extra was set to false.
        assertFalse(search.intent.getBooleanExtra("clear_media_data", true))
        assertEquals(CastType.VIDEO, CastManager.castType)
        // The media bean is set before the search opens, so it is in place when the controller
        // starts.
        assertEquals(path, CastMediaManager.getCurrentMediaBean()?.filePath)

        // A RESULT_OK from the search counts as connected: a success toast shows and the media
        // controller starts.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, null)
        assertEquals(activity.getString(R.string.cast2_screen_projection_connect_sucess), ShadowToast.getTextOfLatestToast())
        assertEquals(MediaControllerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun castImageWithARendererConnectedGoesStraightToTheController() {
        // Setting a device directly makes SimpleCast skip the search.
        CastManager.device = CastDevice("uuid:tv", "TV", "TV", null, "http://127.0.0.1:1/d.xml", emptyList())
        SimpleCast.castImage(activity, launcher, CastTestSupport.mediaFile("shot.png").path)

        assertEquals(ImageControllerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(CastType.IMAGE, CastManager.castType)
    }

    @Test
    fun anEmptyPathOpensNothing() {
        // An empty path is refused with a toast before any activity starts.
        SimpleCast.castVideo(activity, launcher, "")

        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Cast: The selected media file path is empty!", ShadowToast.getTextOfLatestToast())
    }
}
