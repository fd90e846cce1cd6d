/*
 * Layers a RangeView over a video thumbnail strip, forcing left-to-right layout so positions read
 * the same way in every locale. initView builds both children from the same attributes and insets
 * only the strip by the horizontal and vertical padding attributes. The public methods forward to
 * the two children: loadVideoThumb goes to the strip and the rest go to the RangeView, each
 * skipped while its target is null.
 */
package com.fenvaro.timeline.rangeview

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.fenvaro.timeline.R

class RangeThumbView : ConstraintLayout {

    var videoThumb: VideoThumbView? = null
    var rangeView: RangeView? = null

    constructor(context: Context) : super(context) {
        initView(context, null, -1, -1)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs, -1, -1)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context, attrs, defStyleAttr, -1)
    }

    private fun initView(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        layoutDirection = LAYOUT_DIRECTION_LTR
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.RangeView,
            defStyleAttr, defStyleRes
        )

        videoThumb = VideoThumbView(context, attrs, defStyleAttr).apply {
            id = ViewCompat.generateViewId()
            // Not focusable, so key focus passes over the strip.
            isFocusable = false
            isFocusableInTouchMode = false
        }

        rangeView = RangeView(context, attrs, defStyleAttr).apply {
            // Sharing attrs and defStyleAttr with the strip means both children read the same
            // RangeView attributes.
            id = ViewCompat.generateViewId()
            // 关闭默认背景
            showBg = false
        }

        val thumbLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Defaults are raw pixels, 40 horizontally and 5 vertically, and apply only to the strip;
        // the RangeView fills the whole layout.
        thumbLayoutParams.marginStart = typedArray.getDimensionPixelSize(
            R.styleable.RangeView_rDefHorPadding,
            40
        )
        thumbLayoutParams.marginEnd = thumbLayoutParams.marginStart
        val defVerPadding = typedArray.getDimensionPixelSize(
            R.styleable.RangeView_rDefVerPadding,
            5
        )
        thumbLayoutParams.bottomMargin = defVerPadding
        thumbLayoutParams.topMargin = defVerPadding
        val rangeLayoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Recycled once the padding values are read; the children read attrs on their own.
        typedArray.recycle()

        addView(videoThumb, thumbLayoutParams)
        // Added second, so the RangeView draws above the strip and gets touches first.
        addView(rangeView, rangeLayoutParams)
    }

    fun setCuttable(cuttable: Boolean) {
        rangeView?.cuttable = cuttable
    }

    fun setMaxRangeValue(maxValue: Float) {
        rangeView?.maxRangeValue = maxValue
    }

    fun setRangeDraggingChangeListener(rangeDraggingChangeListener: RangeView.RangeDraggingChangeListener?) {
        rangeView?.rangeDraggingChangeListener = rangeDraggingChangeListener
    }

    fun setSeekValue(value: Float) {
        rangeView?.seekValue = value
    }

    /**
     * Returns 0 while the RangeView is null.
     */
    fun mapValueToPosition(value: Float): Float {
        return rangeView?.mapValueToPosition(value) ?: 0F
    }

    fun updateRange(leftPosition: Float, rightPosition: Float, initDefRangeOnPosition: Boolean) {
        rangeView?.updateRange(leftPosition, rightPosition, initDefRangeOnPosition)
    }

    fun setRangeValues(minValue: Float, maxValue: Float, scaleFactor: Float) {
        rangeView?.setRangeValues(minValue, maxValue, scaleFactor)
    }

    fun loadVideoThumb(path: String, startTimeMs: Long, endTimeMs: Long) {
        // The start and end times in ms go to the strip unchanged; this class keeps no copy of
        // them.
        videoThumb?.loadVideoThumb(path, startTimeMs, endTimeMs)
    }


}
