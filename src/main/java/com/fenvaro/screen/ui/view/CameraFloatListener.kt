/*
 * Receives popup callbacks for the camera float window. On dismissal it broadcasts
 * notify_change_streaming and posts false to CameraFloatManager's visible state, so observers
 * learn the camera window is gone. The move-animation callbacks only log, and the rest do nothing.
 */
package com.fenvaro.screen.ui.view

import android.content.Context
import android.content.Intent
import android.util.Log
import app.player.BroadcastSender
import listener.PopupListener

class CameraFloatListener(private val context: Context) : PopupListener {

    override fun onDismiss() {
        BroadcastSender.send(context, Intent("notify_change_streaming"))
        CameraFloatManager.getVisibleState().postValue(false)
    }

    override fun onHide() {

    }

    override fun onCreate() {

    }

    override fun onShow() {

    }

    override fun onDragStart(initialX: Int, initialY: Int) {

    }

    override fun onMoveAnimEnd() {
        Log.d("liming","onMoveAnimEnd")
    }

    override fun onMoveAnimStart() {
        Log.d("liming","onMoveAnimStart")
    }

    override fun onDragEnd(finalX: Int, finalY: Int) {

    }

    override fun onRemove() {

    }
}
