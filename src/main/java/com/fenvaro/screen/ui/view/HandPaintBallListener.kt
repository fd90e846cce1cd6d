package com.fenvaro.screen.ui.view

import android.util.Log
import app.util2.SettingsManager
import listener.PopupListener

class HandPaintBallListener: PopupListener {
    override fun onHide() {

    }

    override fun onCreate() {

    }

    override fun onShow() {
        Log.d("liming","手绘球onShow")
    }

    override fun onDragStart(initialX: Int, initialY: Int) {

    }

    override fun onMoveAnimEnd() {

    }

    override fun onMoveAnimStart() {

    }

    override fun onDragEnd(finalX: Int, finalY: Int) {

    }

    /**
     * On removal the hand paint setting is turned off, and observers are told the ball is
     * gone.
     */
    override fun onRemove() {
        SettingsManager.setHandPaintEnabled(false, false)
        HandPaintBallManager.getVisibleState().postValue(false)
    }

    /**
     * On dismissal only the singleton is cleared; the window itself is left to its manager.
     */
    override fun onDismiss() {
        HandPaintBallManager.clearInstance()
    }
}
