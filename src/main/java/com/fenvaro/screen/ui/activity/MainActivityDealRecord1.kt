/*
 * Runs the record action: without permission it marks a notification as pending and starts the
 * permission flow, and with permission it clears the waiting flag and broadcasts the screen-record
 * permission notice.
 */
package com.fenvaro.screen.ui.activity

import android.content.Intent
import app.player.BroadcastSender

class MainActivityDealRecord1(
    private val granted: Boolean,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() = invokeRecordAction()

    fun invokeRecordAction() {
        if (!granted) {
            activity.setNotificationPending(true)
            activity.requestPermissionsFlow()
        } else {
            activity.setWaitingRecord(false)
            BroadcastSender.send(activity, Intent("notify_screen_record_permission"))
        }
    }
}
