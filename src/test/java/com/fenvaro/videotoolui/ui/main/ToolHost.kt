/*
 * A test activity whose content is a single FrameLayout with id HOST_ID, where a NavHostFragment
 * is placed. launch creates the activity and runs the caller's prepare hook while the activity is
 * only created. It then adds the host fragment, builds the graph from the DSL with the given
 * start, and only afterwards moves the activity to resumed and visible. dragRange and idleUntil
 * let tests move the timeline handles and wait for background work by pumping the main looper.
 */
package com.fenvaro.videotoolui.ui.main

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commitNow
import androidx.navigation.NavGraphBuilder
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import com.fenvaro.timeline.rangeview.RangeView
import com.fenvaro.videotoolui.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A tool activity's stand-in for the tests: the app theme and a navigation host. */
class ToolHost : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The app theme is applied before super.onCreate, where AppCompat reads the theme, so the
        // views the fragments inflate get its attributes.
        setTheme(com.fenvaro.screen.ui.R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = HOST_ID })
    }

    companion object {
        const val HOST_ID = 0x7f0f0001

        /** Creates the host, lets [prepare] fill its session, then shows the graph's start. */
        fun launch(start: Int, prepare: (ToolHost) -> Unit, graph: NavGraphBuilder.() -> Unit): Pair<ToolHost, NavHostFragment> {
            val controller = Robolectric.buildActivity(ToolHost::class.java).create()
            val activity = controller.get()
            // prepare runs before any fragment exists, so view model state it sets is already in
            // place when the start destination is created.
            prepare(activity)
            val host = NavHostFragment()
            // commitNow attaches the host synchronously, which makes host.navController usable on
            // the next line.
            activity.supportFragmentManager.commitNow { add(HOST_ID, host) }
            // Assigning the graph creates the start destination's fragment in the still-unresumed
            // activity.
            host.navController.graph = host.navController.createGraph(startDestination = start, builder = graph)
            controller.start().resume().visible()
            return activity to host
        }

        /** The user drags the editor's range handles to [startMs]..[endMs]. */
        fun dragRange(activity: Activity, startMs: Long, endMs: Long) {
            val outer = activity.findViewById<ViewGroup>(R.id.range_view)
            // An exact 800x128 size gives the RangeView real width, so values map to pixel
            // positions.
            outer.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(128, MeasureSpec.EXACTLY))
            outer.layout(0, 0, 800, 128)
            // The RangeView is taken as the second child of range_view, and the cast throws if it
            // is not one.
            val range = outer.getChildAt(1) as RangeView
            // This waits until the right handle has a non-zero value, that is until the range has
            // been filled from the media.
            idleUntil { range.currentRightValue > 0 }
            // Each pair drags one handle from its current value to its target: first the right
            // handle to endMs, then the left one to startMs.
            for ((from, to) in listOf(range.currentRightValue to endMs.toFloat(), range.currentLeftValue to startMs.toFloat())) {
                val t = SystemClock.uptimeMillis()
                // The down event lands on the handle's current position, and the move and up
                // events land on the target. y = 10 lies inside the 128 px height.
                for ((action, x) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
                    range.dispatchTouchEvent(MotionEvent.obtain(t, t, action, range.mapValueToPosition(x), 10f, 0))
                }
            }
        }

        /**
         * The check polls done, idling the main looper and sleeping 20 ms between checks, until
         * done is true or the time runs out. It returns done's final value, so a { false } check
         * works as a fixed wait of the given seconds.
         */
        fun idleUntil(seconds: Int = 30, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + seconds * 1000L
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return done()
        }
    }
}
