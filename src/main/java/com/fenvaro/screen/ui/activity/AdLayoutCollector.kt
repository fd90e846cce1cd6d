/*
 * Shows or hides the main activity's ad layout as a Boolean flow emits: true sets it to GONE,
 * freeing its space, and false makes it visible again.
 */
package com.fenvaro.screen.ui.activity

import android.view.View
import android.widget.LinearLayout
import com.fenvaro.screen.ui.R
import kotlinx.coroutines.flow.FlowCollector

class AdLayoutCollector(
    private val activity: MainActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = onAdsStateChanged(value)

    suspend fun onAdsStateChanged(hideAdLayout: Boolean) {
        if (hideAdLayout) {
            activity.findViewById<LinearLayout>(R.id.adLayout).visibility = View.GONE
        } else {
            activity.findViewById<LinearLayout>(R.id.adLayout).visibility = View.VISIBLE
        }
    }
}
