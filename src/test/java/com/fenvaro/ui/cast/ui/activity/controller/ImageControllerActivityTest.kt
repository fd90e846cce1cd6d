/*
 * Drives the image cast controller against a loopback TV. A cached image is cast first, then
 * another is picked through the menu from a fake media store, and the stop button ends the
 * session. Setup connects the discovered TV and stores the cast type and media bean in the shared
 * managers before the activity is built, and the activity then casts that bean. tearDown destroys
 * the screen if a test left it alive, waits until cast control is released, then closes the TV.
 */
package com.fenvaro.ui.cast.ui.activity.controller

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import com.fenvaro.cast_component.data.enums.CastType
import com.fenvaro.ui.cast.CastTestSupport
import com.fenvaro.ui.cast.CastTestSupport.status
import com.fenvaro.ui.cast.CastTestSupport.waitUntil
import com.fenvaro.ui.cast.R
import com.fenvaro.ui.cast.manager.CastControlManager
import device.FakeMediaStore
import manager.CastManager
import media.CastMediaManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.android.controller.ActivityController
import tv.LoopbackTv
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ImageControllerActivityTest {
    private var screen: ActivityController<ImageControllerActivity>? = null
    /**
     * One loopback TV per test instance, closed only in tearDown.
     */
    private val tv = LoopbackTv()

    @After
    fun tearDown() {
        // Skipped when the screen was never built or is already destroyed.
        screen?.takeIf { !it.get().isDestroyed }?.pause()?.stop()?.destroy()
        waitUntil { !CastControlManager.hasControl() }
        tv.close()
    }

    @Test
    fun showsTheImageAndAPickedOneOnTheTvAndStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        CastTestSupport.onWifi()
        CastManager.init(app)
        // Releases any control left from an earlier test before a new device is set.
        CastControlManager.release()
        CastManager.device = CastTestSupport.discover(tv)
        CastManager.castType = CastType.IMAGE
        CastMediaManager.setCurrentMediaBean(CastMediaManager.createMediaBean(app, CastTestSupport.mediaFile("shot.png").path))

        val activity = Robolectric.buildActivity(ImageControllerActivity::class.java).setup().also { screen = it }.get()
        assertEquals("shot.png", activity.title)
        waitUntil { tv.transportState == "PLAYING" }
        // The TV was given a URL ending in the file name.
        assertTrue(tv.currentUri.endsWith("/shot.png"))
        val shot = URL(tv.currentUri)

        val store = FakeMediaStore.install()
        val picked = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "holiday pic.png")
        })!!
        // Writes the bytes behind the picked row's file, so the server has content to send.
        store.file(picked).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_select_file))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        // The space in the name arrives percent-encoded in the URL.
        waitUntil { tv.currentUri.endsWith("/holiday%20pic.png") && tv.transportState == "PLAYING" }
        assertEquals("holiday pic.png", activity.title)
        assertEquals("holiday pic.png", tv.title)
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(tv.currentUri).readBytes())
        // The first image's URL stops being served once another one is picked.
        assertEquals(404, status(shot))

        // Stop finishes the activity, leaves the TV in STOPPED and resets the cast type to NONE.
        activity.findViewById<View>(R.id.stop_iv).performClick()
        waitUntil { activity.isFinishing }
        assertEquals("STOPPED", tv.transportState)
        assertEquals(CastType.NONE, CastManager.castType)
    }
}
