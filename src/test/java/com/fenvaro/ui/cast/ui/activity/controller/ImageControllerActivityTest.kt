package com.fenvaro.ui.cast.ui.activity.controller

import android.view.View
import com.fenvaro.cast_component.data.enums.CastType
import com.fenvaro.ui.cast.CastTestSupport
import com.fenvaro.ui.cast.CastTestSupport.waitUntil
import com.fenvaro.ui.cast.R
import com.fenvaro.ui.cast.manager.CastControlManager
import manager.CastManager
import media.CastMediaManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import tv.LoopbackTv

@RunWith(RobolectricTestRunner::class)
class ImageControllerActivityTest {
    private var screen: ActivityController<ImageControllerActivity>? = null
    private val tv = LoopbackTv()

    @After
    fun tearDown() {
        screen?.takeIf { !it.get().isDestroyed }?.pause()?.stop()?.destroy()
        waitUntil { !CastControlManager.hasControl() }
        tv.close()
    }

    @Test
    fun showsTheImageOnTheTvAndStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        CastTestSupport.onWifi()
        CastManager.init(app)
        CastControlManager.release()
        CastManager.device = CastTestSupport.discover(tv)
        CastManager.castType = CastType.IMAGE
        CastMediaManager.setCurrentMediaBean(CastMediaManager.createMediaBean(app, CastTestSupport.mediaFile("shot.png").path))

        val activity = Robolectric.buildActivity(ImageControllerActivity::class.java).setup().also { screen = it }.get()
        assertEquals("shot.png", activity.title)
        waitUntil { tv.transportState == "PLAYING" }
        assertTrue(tv.currentUri.endsWith("/shot.png"))

        activity.findViewById<View>(R.id.stop_iv).performClick()
        waitUntil { activity.isFinishing }
        assertEquals("STOPPED", tv.transportState)
        assertEquals(CastType.NONE, CastManager.castType)
    }
}
