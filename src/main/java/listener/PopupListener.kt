/*
 * Covers a floating window's lifecycle, its drags, its move animations, and its position and size
 * changes. Any callback that is not overridden does nothing.
 */
package listener

/** What a floating window tells its owner; every callback may be left out. */
interface PopupListener {
    fun onCreate() {}
    fun onPrepare() {}
    fun onShow() {}
    fun onHide() {}
    fun onDismiss() {}
    fun onDestroy() {}
    fun onRemove() {}
    fun onDragStart(initialX: Int, initialY: Int) {}
    fun onDragEnd(finalX: Int, finalY: Int) {}
    fun onMoveAnimStart() {}
    fun onMoveAnimEnd() {}
    fun onAnimationStart() {}
    fun onAnimationEnd() {}
    fun onPositionChanged(x: Int, y: Int) {}
    fun onSizeChanged(width: Int, height: Int) {}
}
