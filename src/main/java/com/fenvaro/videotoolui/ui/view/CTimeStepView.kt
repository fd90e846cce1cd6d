/*
 * Shows a time between two step buttons, and each button press moves the time by 100 ms. Button
 * clicks and outside seekTo calls both post updateTime onto the view's message queue. updateTime
 * clamps the value to the range from setRange, enables or disables each button near the range
 * edges, formats the text and stores the result in position. The listener hears of a change only
 * when seekTo gets notice set to true, and button presses always pass true.
 */
package com.fenvaro.videotoolui.ui.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.math.MathUtils
import androidx.core.view.ViewCompat
import com.fenvaro.videotoolui.R
import ext.isFastClick
import ext.selectableBackground
import format.TimeFormatter
import display.DisplayUtils

/**
 * 时间步进控件：左右按钮以 100 毫秒为步长调整中间显示的时间
 */
class CTimeStepView : ConstraintLayout, View.OnClickListener {
    interface TimeChangeListener {
        fun onTimeChanged(time: Long)
    }

    private lateinit var leftBtn: View
    private lateinit var centerTime: TextView
    private lateinit var rightBtn: View
    var listener: TimeChangeListener? = null
    /**
     * Only updateTime writes this, so it still holds the old value while a posted seekTo update
     * has not run yet.
     */
    var position: Long = 0
        private set
    /**
     * Starts at 0, the initial position, so together with rangeEnd the range is 0 to 50000 until
     * setRange changes it.
     */
    private var rangeStart: Long = position
    private var rangeEnd: Long = 50000

    constructor(context: Context) : super(context) {
        initViews(context, null, -1, -1)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs, -1, -1)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initViews(context, attrs, defStyleAttr, -1)
    }

    /**
     * Reads the optional inner padding, text colour and text size from the CTimeStepView
     * styleable, then builds the two buttons and the text. They are laid out in a row: the left
     * button at the parent start, the text after it, and the right button after the text and tied
     * to the parent end. All three are vertically aligned to the left button.
     */
    private fun initViews(context: Context, attrs: AttributeSet?, res: Int, defStyle: Int) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.CTimeStepView, res, defStyle)
        var inside = 0
        var textColor = Color.WHITE
        // Treated as raw pixels, because the size is applied with COMPLEX_UNIT_PX below; a size
        // given in XML is already turned into pixels by getDimension.
        var textSize = 20f
        if (array.hasValue(R.styleable.CTimeStepView_rPaddingInside)) {
            inside = array.getDimensionPixelSize(R.styleable.CTimeStepView_rPaddingInside, 0)
        }
        if (array.hasValue(R.styleable.CTimeStepView_rTextColor)) {
            textColor = array.getColor(R.styleable.CTimeStepView_rTextColor, textColor)
        }
        if (array.hasValue(R.styleable.CTimeStepView_rTextSize)) {
            textSize = array.getDimension(R.styleable.CTimeStepView_rTextSize, textSize)
        }
        val padding = DisplayUtils.dpToPx(context, 8f)
        val iconSize = DisplayUtils.dpToPx(context, 32f)

        leftBtn = AppCompatImageButton(context).apply {
            id = ViewCompat.generateViewId()
            setImageResource(R.drawable.ic_time_decline)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(padding, padding, padding, padding)
            background = selectableBackground(this, android.R.attr.selectableItemBackgroundBorderless)
            setOnClickListener(this@CTimeStepView)
        }

        centerTime = AppCompatTextView(context).apply {
            id = ViewCompat.generateViewId()
            gravity = Gravity.CENTER
            setTextColor(textColor)
            // Fixes the text width at 4 ems on a single line, so a longer formatted time is cut
            // off with an ellipsis.
            setEms(4)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            textDirection = View.TEXT_DIRECTION_LOCALE
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        rightBtn = AppCompatImageButton(context).apply {
            id = ViewCompat.generateViewId()
            setImageResource(R.drawable.ic_time_increase)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(padding, padding, padding, padding)
            background = selectableBackground(this, android.R.attr.selectableItemBackgroundBorderless)
            setOnClickListener(this@CTimeStepView)
        }

        val leftButtonLayoutParams: LayoutParams =
            LayoutParams(iconSize, iconSize).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }

        val timeTextLayoutParams: LayoutParams =
            LayoutParams(-2, -2).apply {
                startToEnd = leftBtn.id
                topToTop = leftBtn.id
                bottomToBottom = leftBtn.id
                marginStart = inside
            }


        val rightButtonLayoutParams: LayoutParams =
            LayoutParams(iconSize, iconSize).apply {
                marginStart = inside
                startToEnd = centerTime.id
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = leftBtn.id
                bottomToBottom = leftBtn.id
            }


        // Recycled after the last attribute read, as TypedArray requires.
        array.recycle()
        addView(leftBtn, leftButtonLayoutParams)
        addView(centerTime, timeTextLayoutParams)
        addView(rightBtn, rightButtonLayoutParams)
    }

    override fun onClick(v: View?) {
        // Clicks that isFastClick(300L) flags are ignored and cause no step.
        if (v.isFastClick(300L)) {
            return
        }
        if (v === leftBtn) {
            // The step is computed from the stored position, and updateTime clamps the result, so
            // pressing left at a range start of 0 stays at 0.
            seekTo(position - 100, true)
        } else if (v === rightBtn) {
            seekTo(position + 100, true)
        }
    }

    fun setRange(start: Long, end: Long) {
        // A reversed or negative range is ignored without notice, and the current position is not
        // re-clamped until the next seekTo.
        if (start <= end && start >= 0) {
            rangeEnd = end
            rangeStart = start
        }
    }

    fun seekTo(pos: Long, notice: Boolean) {
        // The update runs later on the view's message queue, so position and the text change only
        // after this method returns.
        post { updateTime(pos, this@CTimeStepView, notice) }
    }

    companion object {
        // 将时间限制在范围内，并刷新按钮可用状态和显示的时间
        private fun updateTime(time: Long, view: CTimeStepView, notice: Boolean) {
            // A button is disabled within 100 ms of its edge. With the range 0 to 50000, 49950 is
            // above 49900, so the right button is disabled and the left one stays enabled. With
            // the range 0 to 150, 50 is below 100, so the left button is disabled, and 50 < 50 is
            // false, so the right button is disabled as well.
            val clamp: Long = MathUtils.clamp(time, view.rangeStart, view.rangeEnd)
            if (clamp < view.rangeStart + 100) {
                view.leftBtn.isEnabled = false
                view.rightBtn.isEnabled = clamp < view.rangeEnd - 100
            } else if (clamp > view.rangeEnd - 100) {
                view.leftBtn.isEnabled = clamp > view.rangeStart + 100
                view.rightBtn.isEnabled = false
            } else {
                view.leftBtn.isEnabled = true
                view.rightBtn.isEnabled = true
            }
            view.centerTime.text = TimeFormatter.format(clamp, true)
            view.position = clamp
            // The listener is called after position is stored, so it can read position directly.
            if (notice) {
                view.listener?.onTimeChanged(clamp)
            }
        }
    }
}
