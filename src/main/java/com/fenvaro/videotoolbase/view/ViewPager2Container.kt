/*
 * Wraps a ViewPager2 and decides, for each touch gesture, whether the parent may intercept it.
 * onFinishInflate stores the first ViewPager2 child, and the touch code dereferences it with !!.
 * ACTION_DOWN records the start point, and each ACTION_MOVE then compares distances along the
 * pager's orientation. The parent is let in when the drag runs across the pager or pushes beyond
 * the first or last page. UP and CANCEL release the parent's lock.
 */
package com.fenvaro.videotoolbase.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

class ViewPager2Container @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    private var viewPager: ViewPager2? = null

    /**
     * Touch-down point in pixels, truncated to Int; every MOVE measures its distance from here.
     */
    private var downX = 0
    private var downY = 0
    /**
     * Passed negated on ACTION_DOWN, so false blocks parent interception from the start of each
     * gesture.
     */
    var parentInterceptAllowed = true

    private fun handleVerticalScroll(endY: Int, disX: Int, disY: Int) { // 父容器处理竖向滚动
        if (viewPager?.adapter == null) {
            return
        }
        val currentItem = viewPager?.currentItem
        // For example, 5 items gives lastItem 4; at page 4 an upward drag (endY < downY) passes
        // false, letting the parent scroll.
        val lastItem = viewPager?.adapter?.itemCount!! - 1
        // When disX equals disY, neither branch runs and the parent keeps whatever state earlier
        // events set.
        if (disY > disX) { // Vertical Scroll
            if (currentItem != null && currentItem == 0 && endY - downY > 0) {
                // 处理数据到顶边，继续向下滑
                parent.requestDisallowInterceptTouchEvent(false)
            } else {
                // 如果是最后项向上滑 ||  正常位置滑动
                parent.requestDisallowInterceptTouchEvent(!(currentItem != null && currentItem == lastItem && endY - downY < 0))
            }
        } else if (disX > disY) { // Horizontal Scroll
            parent.requestDisallowInterceptTouchEvent(false)
        }
    }

    private fun handleHorizontalScroll(endX: Int, disX: Int, disY: Int) { // 父容器处理横向滚动
        if (viewPager?.adapter == null) {
            return
        }
        var requestAllow = false
        if (disX > disY) { // 水平滚动
            val currentItem = viewPager?.currentItem
            val lastItem = viewPager?.adapter?.itemCount!! - 1
            // Same rule on x: a rightward drag at page 0, or a leftward drag at the last page,
            // leaves the gesture to the parent. Here requestAllow true means disallow.
            if (currentItem != null && currentItem == 0 && endX - downX > 0) {
                // 处理数据到左边，继续向右滑动
                requestAllow = false
            } else {
                // 如果是最后项向左滑 ||  正常位置滑动
                requestAllow =
                    !(currentItem != null && currentItem == lastItem && endX - downX < 0)
            }
            parent.requestDisallowInterceptTouchEvent(requestAllow)
        } else if (disY > disX) { // 垂直滚动
            parent.requestDisallowInterceptTouchEvent(false)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val childCount = childCount
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            if (view is ViewPager2) {
                viewPager = view
                break
            }
        }
        if (viewPager == null) {
            throw IllegalStateException("The root child of ViewPager2Container must contains a ViewPager2")
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (viewPager!!.isUserInputEnabled) {
            if (viewPager?.adapter != null) {
                // With one page or none, the parent lock is left unchanged.
                if (viewPager!!.adapter!!.itemCount <= 1) { // 只有一页时不处理
                    return super.onInterceptTouchEvent(ev)
                }
            }
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x.toInt()
                    downY = ev.y.toInt()
                    parent.requestDisallowInterceptTouchEvent(!parentInterceptAllowed)
                }
                MotionEvent.ACTION_MOVE -> {
                    val endX = ev.x.toInt()
                    val endY = ev.y.toInt()
                    val disX = abs(endX - downX)
                    val disY = abs(endY - downY)
                    // Orientation selects the axis; any other value changes nothing.
                    if (viewPager!!.orientation == ViewPager2.ORIENTATION_VERTICAL) {
                        handleVerticalScroll(endY, disX, disY)
                    } else if (viewPager!!.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                        handleHorizontalScroll(endX, disX, disY)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Releasing at gesture end keeps a lock from carrying into the next gesture.
                    parent.requestDisallowInterceptTouchEvent(false)
                }
                MotionEvent.ACTION_CANCEL -> {
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Every path returns the superclass result, so this container only steers the parent
            // through requestDisallowInterceptTouchEvent.
            return super.onInterceptTouchEvent(ev)
        } else {
            return super.onInterceptTouchEvent(ev)
        }
    }
}
