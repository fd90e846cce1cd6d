/*
 * Keeps every touch inside this layout away from its children. A press that moves 5 pixels or less
 * on each axis becomes a click on the parent ConstraintLayout.
 */
package com.fenvaro.screen.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.math.abs

class StealTouchLayout : ConstraintLayout {

    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    private var deltaX: Float = 0f
    private var deltaY: Float = 0f
    private var isDragged: Boolean = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Intercepting every event means no child receives a touch.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return true
    }

    /**
     * super is never called, so neither the children nor this layout's onTouchEvent see the
     * gesture.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                isDragged = false
                touchDownX = ev.rawX
                touchDownY = ev.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                deltaX = ev.rawX - touchDownX
                deltaY = ev.rawY - touchDownY

                // Once set, isDragged stays true until the next ACTION_DOWN, because the reference
                // point resets after each move beyond 5 pixels. For example, a 3-pixel jitter
                // still clicks.
                if (abs(deltaX) > 5f || abs(deltaY) > 5f) {
                    isDragged = true
                    touchDownX = ev.rawX
                    touchDownY = ev.rawY
                }
            }

            MotionEvent.ACTION_UP -> {
                // The parent must be a ConstraintLayout, or the cast throws.
                if (!isDragged)
                    (parent as ConstraintLayout).callOnClick()
            }
        }
        // Returns true so the whole gesture is delivered here; a click is passed to the parent on lift.
        return true
    }

}
