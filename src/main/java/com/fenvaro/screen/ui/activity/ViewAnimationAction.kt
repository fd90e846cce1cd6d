/*
 * Hides the ad banner and adds bottom padding to the video list equal to the bottom bar's height,
 * run as a no-argument function.
 */
package com.fenvaro.screen.ui.activity

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.fragment.RecordVideoFragment

internal class ViewAnimationAction(private val activity: ScreenRecordActivity) : Function0<Unit> {

    override fun invoke() {
        activity.findViewById<LinearLayout>(R.id.adLayout).visibility = View.GONE
        val fragment = activity.supportFragmentManager.findFragmentByTag(RecordVideoFragment.TAG) as RecordVideoFragment
        val recyclerView = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val llBottom = activity.findViewById<LinearLayout>(R.id.llBottom)
        // The height is read at call time, so a bar that has not been laid out yet gives a padding
        // of 0.
        recyclerView.setPadding(0, 0, 0, llBottom.height)
    }
}
