/*
 * Shows, hides and removes a floating ball registered in FloatWindowManager2 under the tag
 * hand_painted; tapping the ball opens HandPaintCanvas. One manager is kept in the companion,
 * whose visible LiveData gets true after showBall and false after closeBall. showBall returns
 * early while a window with that tag exists, so repeated calls build one ball.
 */
package com.fenvaro.screen.ui.view

import android.content.Context
import android.util.Log
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.fenvaro.screen.ui.R
import app.floatwindow2.FloatWindowManager2

class HandPaintBallManager {

    private var ballSize = 0

    /**
     * Hide delay of 3000 ms, handed to the window builder.
     */
    private val hideDelayMs = 3000L
    
    companion object HandPaintBallCompanion{
        @Volatile
        private var instance: HandPaintBallManager? = null
        private val visibleState = MutableLiveData<Boolean>()

        fun isShowing(): Boolean {
            return FloatWindowManager2.isShowing("hand_painted")
        }

        /**
         * Lets callers check for a manager without creating one, unlike getOrCreateInstance.
         */
        fun hasInstance(): Boolean = instance != null

        fun clearInstance() {
            instance = null
        }

        fun getOrCreateInstance(): HandPaintBallManager {
            return instance ?: synchronized(this) {
                instance ?: HandPaintBallManager().also { instance = it }
            }
        }

        fun getVisibleState(): MutableLiveData<Boolean> {
            return visibleState
        }
    }

    fun hideBall(){
        Log.d("liming","HandBall hide")
        if (FloatWindowManager2.get("hand_painted") != null) {
            FloatWindowManager2.get("hand_painted").hide()
        }
    }

    /**
     * Clears the instance first, so the next getOrCreateInstance builds a new manager. False is
     * posted even when no window existed.
     */
    fun closeBall() {
        Log.d("liming","closeHandBall")
        clearInstance()
        FloatWindowManager2.destroy("hand_painted")
        visibleState.postValue(false)
    }

    fun showBall(context: Context) {
        if (FloatWindowManager2.get("hand_painted") != null){
            return
        }
        Log.d("liming","手绘球open")
        val view = View.inflate(context, R.layout.layout_hand_painted_ball, null)
        view?.let {
            view.setOnClickListener {
                Log.d("liming", "画笔点击")
                Log.d("liming", "ball context == $context")
                HandPaintCanvas.getOrCreate().open(context)
            }
        }
        // One dimension sets both width and height, so the ball is square. The window is built
        // with the application context, while the click handler uses the passed context to open
        // the canvas.
        ballSize = context.resources.getDimension(R.dimen.float_ball_width).toInt()
        FloatWindowManager2.with(context.applicationContext)
            .setTag("hand_painted")
            .setWidth(ballSize)
            .setHeight(ballSize)
            .setView(view)
            .setDesktopShow(true)
            .setX(0)
            .setRemoveIcon(R.mipmap.home_screen_recording_remove)
            .setIcon(R.mipmap.floating_painted)
            .setHideDelay(hideDelayMs)
            .setMoveType(1, 0.45f)
            .setListener(HandPaintBallListener())
            .build()
        FloatWindowManager2.get("hand_painted")?.show()
        visibleState.postValue(true)
    }

    /**
     * Returns without rotating when no ball view exists.
     */
    fun updateRotation(rotation: Int) {
        val view = FloatWindowManager2.get("hand_painted") ?.getView()?: return
        // 旋转手绘悬浮球
        FloatWindowManager2.get("hand_painted")
            ?.updateRotation(rotation)
    }
}
