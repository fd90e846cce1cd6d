package ext

import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.view.View

/**
 * Tag key under which the last accepted click time is kept on the view.
 */
private const val TAG_LAST_CLICK = 0x7f0e0001

/** True when this view was clicked less than [intervalMs] ago (the click is then ignored). */
fun View?.isFastClick(intervalMs: Long = 500L): Boolean {
    if (this == null) return false
    val now = System.currentTimeMillis()
    // With no stored time the value reads as 0, so a view's first click is never fast.
    val last = getTag(TAG_LAST_CLICK) as? Long ?: 0L
    // A rejected click does not refresh the stored time. With 500 ms, clicks at 1000, 1300 and
    // 1600 ms give false, true and false.
    if (now - last < intervalMs) return true
    setTag(TAG_LAST_CLICK, now)
    return false
}

/** The theme's drawable [attr] (e.g. the selectable item background) for [view]. */
fun selectableBackground(view: View, attr: Int): Drawable? {
    val a: TypedArray = view.context.obtainStyledAttributes(intArrayOf(attr))
    return try {
        a.getDrawable(0)
    } finally {
        a.recycle()
    }
}
