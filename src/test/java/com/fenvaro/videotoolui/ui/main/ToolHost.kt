package com.fenvaro.videotoolui.ui.main

import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commitNow
import androidx.navigation.NavGraphBuilder
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A tool activity's stand-in for the tests: the app theme and a navigation host. */
class ToolHost : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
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
            prepare(activity)
            val host = NavHostFragment()
            activity.supportFragmentManager.commitNow { add(HOST_ID, host) }
            host.navController.graph = host.navController.createGraph(startDestination = start, builder = graph)
            controller.start().resume()
            return activity to host
        }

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
