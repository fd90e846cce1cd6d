/*
 * Pairs a horizontally scrolling video thumbnail strip with a RangeView overlay and caps the
 * selectable span at maxSelectedDurationMs. setupVideoThumb must run first: it stores the duration
 * and works out the initial window. Once the strip reports back, it sets the range values and sets
 * thumbReady. After that, each scroll of the strip becomes a start time, found by scaling the
 * scroll offset against the full scroll range. That window is pushed into the RangeView and
 * reported to MaxSelectedListener. The scroll listener is registered only while the view is
 * attached to a window.
 */
package com.fenvaro.timeline.rangeview

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.timeline.R

// 限制裁剪范围时间
class RangeMaxSelectedThumbView : ConstraintLayout {

    var videoMaxSelectedThumbView: VideoMaxSelectedThumbView? = null
    private var rangeView: RangeView? = null

    /**
     * Passed unchanged to each RangeView call here that takes a scale factor (setScrollRange and
     * setRangeValues); nothing else reads it.
     */
    private var scaleFactor = 1000f

    // 缩略图是否加载完成
    private var thumbReady = false

    /**
     * Total video length in ms, set by setupVideoThumb; while it is 0 or not above
     * maxSelectedDurationMs, scrolling reports nothing.
     */
    private var durationMs = 0L

    // 最长裁剪持续时间
    private var maxSelectedDurationMs = 60 * 1000L

    // 裁剪持续时间
    private var selectedDurationMs = maxSelectedDurationMs

    /**
     * Fired from both scroll callbacks, but only when the video is longer than the window and the
     * thumbnails are ready.
     */
    interface MaxSelectedListener {
        /**
         * @param scrollStartMs 滑动开始时间
         * @param scrollEndMs 滑动结束时间
         * @param leftValue 左边值
         * @param rightValue 右边值
         * @param isFromUser 滚动停止时为 true
         */
        fun onMaxSelectedChanged(
            scrollStartMs: Long,
            scrollEndMs: Long,
            leftValue: Long,
            rightValue: Long,
            isFromUser: Boolean
        )
    }

    private var maxSelectedListener: MaxSelectedListener? = null

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // The scroll has settled, so this is the one report per gesture with isFromUser true.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                notifyMaxSelected(recyclerView, true)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Runs for every scroll delta, including programmatic scrolls, always with isFromUser
            // false.
            notifyMaxSelected(recyclerView, false)
        }

        private fun notifyMaxSelected(recyclerView: RecyclerView, isFromUser: Boolean) {
            // A video no longer than the window is fully selected, so there is nothing to scroll
            // through.
            if (durationMs > maxSelectedDurationMs) {
                // 视频真实宽度
                val scrollXExtent = recyclerView.computeHorizontalScrollRange()
                // The scroll range is 0 before the strip has content or layout; returning here
                // avoids a division by zero below.
                if (scrollXExtent == 0) return
                val scrollXOffset = recyclerView.computeHorizontalScrollOffset()
                // Multiplying before dividing keeps Long precision. Example: durationMs 180000,
                // offset 1000 px and range 3000 px give start 60000 and end 120000.
                val scrollStartMs = durationMs * scrollXOffset / scrollXExtent
                val scrollEndMs = scrollStartMs + maxSelectedDurationMs
                // Scroll events that arrive before the thumbnail callback in setupVideoThumb are
                // dropped, so the RangeView is not moved before its range values are set.
                if (thumbReady) {
                    rangeView?.let {
                        it.setScrollRange(scrollStartMs, scrollEndMs, scaleFactor)
                        maxSelectedListener?.onMaxSelectedChanged(
                            scrollStartMs, scrollEndMs,
                            it.currentLeftValue.toLong(), it.currentRightValue.toLong(), isFromUser
                        )
                    }
                }
            }
        }
    }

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
        // Forced to left-to-right so pixel positions map to times the same way under right-to-left
        // locales.
        layoutDirection = LAYOUT_DIRECTION_LTR
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.RangeView,
            defStyleAttr, defStyleRes
        )
        // The attribute is in seconds and is converted to ms, for example 30 gives 30000; the
        // fallback is the current 60 s default.
        maxSelectedDurationMs = typedArray.getInt(
            R.styleable.RangeView_rMaxSelectedTimeSecond,
            (maxSelectedDurationMs / 1000).toInt()
        ) * 1000L
        // Kept equal to the new maximum until setupVideoThumb narrows it for a shorter video.
        selectedDurationMs = maxSelectedDurationMs

        val thumbLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Defaults are raw pixels, 40 horizontally and 5 vertically; only the thumbnail strip is
        // inset, while the RangeView fills the whole layout.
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

        val rangeLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Recycled after the last read; the child views read attrs themselves through the same
        // attrs and defStyleAttr.
        typedArray.recycle()

        videoMaxSelectedThumbView =
            VideoMaxSelectedThumbView(context, attrs, defStyleAttr).apply {
                id = ViewCompat.generateViewId()
            }
        addView(videoMaxSelectedThumbView, thumbLayoutParams)

        rangeView = RangeView(context, attrs, defStyleAttr).apply {
            id = ViewCompat.generateViewId()
            showBg = false
            smallTouch = true
        }
        // Added after the strip, so the RangeView draws on top and receives touches before it.
        addView(rangeView, rangeLayoutParams)

    }

    fun setupVideoThumb(
        path: String,
        durationMs: Long,
        startMs: Long,
        endMs: Long,
        callback: ((Boolean) -> Unit)?
    ) {
        this.durationMs = durationMs

        var minValue = 0L
        // For a longer video the selection is one window starting at startMs, clamped so it ends
        // no later than the video. Example: duration 90000, window 60000 and startMs 50000 give
        // 110000 > 90000, so minValue becomes 30000 and the range is 30000..90000.
        if (durationMs > maxSelectedDurationMs) {
            selectedDurationMs = maxSelectedDurationMs
            minValue = startMs
            if (minValue + maxSelectedDurationMs > durationMs) {
                minValue = durationMs - maxSelectedDurationMs
            }
        } else {
            // For a short video the whole clip is selectable from 0.
            selectedDurationMs = durationMs
        }

        // Reset before loading so scroll events stop reaching the listener until this load reports
        // back.
        thumbReady = false
        // The RangeView is configured only after the strip reports back; the callback's Boolean is
        // still forwarded to the caller when rangeView is null.
        videoMaxSelectedThumbView?.setupVideoThumb(path, durationMs, startMs, endMs) {
            rangeView?.let { range ->
                range.setRangeValues(
                    minValue.toFloat(),
                    minValue.toFloat() + selectedDurationMs,
                    scaleFactor
                )
                // True only when the window starts at 0, which includes every video no longer than
                // the window.
                val addOnBeginningY = minValue == 0L
                range.updateRange(startMs.toFloat(), endMs.toFloat(), addOnBeginningY)
                thumbReady = true
            }
            callback?.invoke(it)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with removal in onDetachedFromWindow, so a re-attached view registers the
        // listener once.
        videoMaxSelectedThumbView?.addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        videoMaxSelectedThumbView?.removeOnScrollListener(scrollListener)
    }

    fun setMaxSelectedListener(maxSelectedListener: MaxSelectedListener) {
        this.maxSelectedListener = maxSelectedListener
    }

    fun setRangeDraggingChangeListener(rangeDraggingChangeListener: RangeView.RangeDraggingChangeListener?) {
        rangeView?.rangeDraggingChangeListener = rangeDraggingChangeListener
    }

    fun setSeekValue(value: Long) {
        rangeView?.seekValue = value.toFloat()
    }

    /**
     * Returns 0 while the RangeView is null.
     */
    fun mapValueToPosition(value: Float): Float {
        return rangeView?.mapValueToPosition(value) ?: 0F
    }
}
