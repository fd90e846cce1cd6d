/*
 * Draws arrow strokes on a CanvasView and checks undo, redo and clear, along with the (redo, undo)
 * availability its callback reports after each change.
 */
package com.fenvaro.screen.ui.view

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CanvasViewTest {

    /**
     * One stroke: down at (x, 10), then move and up at (x, 50), all with one timestamp.
     */
    private fun stroke(view: CanvasView, x: Float) {
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            val y = if (action == MotionEvent.ACTION_DOWN) 10f else 50f
            view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
    }

    @Test
    fun strokesUndoRedoAndClear() {
        val view = CanvasView(RuntimeEnvironment.getApplication())
        val states = mutableListOf<Pair<Boolean, Boolean>>()
        view.setCallback { redo, undo -> states.add(redo to undo) }
        view.setDrawer(CanvasView.Drawer.ARROW)
        stroke(view, 10f)
        stroke(view, 30f)
        assertTrue(view.canUndo())
        view.undo()
        assertTrue(view.canRedo())
        view.redo()
        view.undo()
        // A new stroke drops what could be redone.
        stroke(view, 60f)
        assertFalse(view.canRedo())
        view.clear(RuntimeEnvironment.getApplication())
        assertFalse(view.canUndo())
        // One callback per change: two strokes give (false, true) twice, and undo leaves one
        // stroke to redo, giving (true, true). Redo and undo repeat that pair, the third stroke
        // clears redo, and clear empties both.
        assertEquals(
            listOf(false to true, false to true, true to true, false to true, true to true, false to true, false to false),
            states
        )
    }
}
