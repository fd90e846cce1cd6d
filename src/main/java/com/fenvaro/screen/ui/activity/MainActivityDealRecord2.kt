/*
 * When permission is not granted, clears the activity's waiting-record flag and turns audio
 * recording off in settings; when granted it does nothing.
 */
package com.fenvaro.screen.ui.activity

import app.util2.SettingsManager

class MainActivityDealRecord2(
    private val granted: Boolean,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() = invokeStopRecord()

    fun invokeStopRecord() {
        if (!granted) {
            activity.setWaitingRecord(false)
            SettingsManager.setAudioRecordEnabled(false)
        }
    }
}
