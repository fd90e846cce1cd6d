// Stand-in for Umeng's MobclickAgent (analytics). The served com.umeng.umsdk:common 9.8.9 carries
// this class, but its old bytecode fails verification once Robolectric instruments it, so the build
// leaves that library out; this replacement records nothing, as no analytics server is here.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    /**
     * onEvent ignores its arguments and records nothing, whereas Umeng's records the event for
     * upload.
     */
    @JvmStatic
    fun onEvent(context: Context, eventId: String, attributes: Map<String, String>) {
    }
}
