package com.fenvaro.screen.ui.view

import android.content.Context
import android.content.Intent
import android.util.Log
import floatwindow.FloatingWindowListener
import utils.BroadcastSender

class MoveAnimListener(private val context: Context) : FloatingWindowListener {
    override fun onShown() {

    }

    override fun onHidden() {

    }

    override fun onDragStart() {
    }

    override fun onDragEnd() {
    }

    override fun onPositionChanged(x: Int, y: Int) {
    }

    override fun onSizeChanged(width: Int, height: Int) {
    }

    /**
     * Closing the window tells listeners and the status LiveData that the camera has stopped; this
     * must run on the main thread because it sets value.
     */
    override fun onDismiss() {
        BroadcastSender.send(context, Intent("notify_change_streaming"))
        MyCameraXView.statusLiveData.value = false
    }

    override fun onMoveAnimStart() {
        Log.d("xxx", "onMoveAnimStart")
    }

    override fun onMoveAnimEnd() {
        Log.d("xxx", "onMoveAnimEnd")
    }
}
