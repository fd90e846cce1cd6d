/*
 * Reacts to floating-window events for the camera view. On dismissal it broadcasts a
 * streaming-change notice and sets MyCameraXView's shared status to false. It logs when a move
 * animation starts and ends, and ignores show, hide, drag, position and size events.
 */
package com.fenvaro.screen.ui.view

import android.content.Context
import android.content.Intent
import android.util.Log
import listener.PopupListener as FloatingWindowListener
import app.player.BroadcastSender

class MoveAnimListener(private val context: Context) : FloatingWindowListener {
    override fun onShow() {

    }

    override fun onHide() {

    }

    override fun onDragStart(initialX: Int, initialY: Int) {
    }

    override fun onDragEnd(finalX: Int, finalY: Int) {
    }

    override fun onPositionChanged(x: Int, y: Int) {
    }

    override fun onSizeChanged(width: Int, height: Int) {
    }

    /**
     * Undoes the true value and broadcast that setupViews sends when it shows the window, so
     * observers see the window as gone.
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
