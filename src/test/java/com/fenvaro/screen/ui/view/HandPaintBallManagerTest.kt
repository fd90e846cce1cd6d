/*
 * Shows the hand-paint ball, opens the paint canvas from it, and changes the brush shape and size
 * in the canvas panel, checking that both are stored in PlayerSettings. It then closes the canvas
 * and removes the ball. Both settings stores are loaded before the ball is shown, and the windows
 * are found by their names in FloatWindowManager2.
 */
package com.fenvaro.screen.ui.view

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import app.floatwindow2.FloatWindowManager2
import app.player.PlayerSettings
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandPaintBallManagerTest {

    @Test
    fun ballOpensTheCanvasWhoseBrushSettingsAreStored() {
        val app = RuntimeEnvironment.getApplication()
        SettingsManager.init(app)
        PlayerSettings.loadSettings(app)
        HandPaintBallManager.getOrCreateInstance().showBall(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(HandPaintBallManager.isShowing())
        assertEquals(true, HandPaintBallManager.getVisibleState().value)

        FloatWindowManager2.get("hand_painted").getView().performClick()
        assertTrue(HandPaintCanvas.isFloatingShowing())
        val canvasView = FloatWindowManager2.get("hand_paint_canvas").getView()
        // The brush panel opens with the canvas; a shape and a size are kept for the next time.
        canvasView.findViewById<View>(R.id.iv_shape_box).performClick()
        assertEquals(3, PlayerSettings.brushShape)
        // Setting the progress in code still fires the bar's change listener, and 100 maps to the
        // paint_max_dimen size.
        canvasView.findViewById<SeekBar>(R.id.seekbar_brush_size).progress = 100
        assertEquals(app.resources.getDimension(R.dimen.paint_max_dimen), PlayerSettings.brushSize)

        canvasView.findViewById<View>(R.id.iv_cancel).performClick()
        assertFalse(HandPaintCanvas.isFloatingShowing())

        // Dragging the ball onto the remove icon turns the paint ball setting off.
        SettingsManager.setHandPaintEnabled(true)
        // onRemove is called on the window's listener directly instead of through a drag. The
        // setting is turned on just before, so the assert shows that this call switched it off.
        FloatWindowManager2.get("hand_painted").config.listener.onRemove()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SettingsManager.getHandPaintEnabled())
        assertEquals(false, HandPaintBallManager.getVisibleState().value)
    }
}
