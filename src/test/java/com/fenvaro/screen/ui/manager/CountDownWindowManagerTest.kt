/*
 * Checks the countdown overlay shown before a recording. A second `show()` while one is running
 * adds no window and no second start. The count falls one step per second, and the start callback
 * runs exactly once when the count ends, with the overlay removed.
 */
package com.fenvaro.screen.ui.manager

import android.os.Looper
import android.view.WindowManager
import com.fenvaro.screen.ui.view.CountDownView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The 3-2-1 overlay shown before a recording starts, then taken away. */
@RunWith(RobolectricTestRunner::class)
class CountDownWindowManagerTest {
    @Test
    fun countsDownThenStartsOnce() {
        val app = RuntimeEnvironment.getApplication()
        // The shadow window manager lists views added as windows, which is how the overlay is
        // found and its removal seen.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        var started = 0
        CountDownWindowManager.show(app) { started++ }
        // `single()` below and `started == 1` at the end prove this second call adds neither a
        // window nor a callback.
        CountDownWindowManager.show(app) { started++ }
        val view = windows.views.single() as CountDownView
        assertEquals(3, view.count)
        // 2.1 s takes the count from 3 down to 1, and nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals(1, view.count)
        assertFalse(started > 0)
        // One more second ends the count: the callback has run once and no overlay remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(1, started)
        assertTrue(windows.views.isEmpty())
    }
}
