/*
 * Turns RecyclerView drag and swipe gestures into index callbacks. The constructor switches decide
 * whether vertical drags and sideways swipes are allowed. Each move or swipe is reported to the
 * single listener as adapter positions, and the listener must update the adapter itself.
 */
package touch

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Drag to reorder rows (when [dragEnabled]); with [swipeEnabled] a row swiped aside is removed. */
class ReorderCallback(private val dragEnabled: Boolean, private val swipeEnabled: Boolean) : ItemTouchHelper.Callback() {
    interface OnItemTouchListener {
        fun onItemMove(from: Int, to: Int)

        fun onItemRemove(position: Int)
    }

    private var listener: OnItemTouchListener? = null

    fun setOnItemTouchListener(listener: OnItemTouchListener?) {
        this.listener = listener
    }

    /**
     * With both switches off the flags are 0, and the row takes no gesture.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int = makeMovementFlags(
        if (dragEnabled) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0,
        if (swipeEnabled) ItemTouchHelper.START or ItemTouchHelper.END else 0
    )

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        listener?.onItemMove(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        // Returning true tells the helper the move happened, so a long drag reaches the listener
        // as a series of neighbouring steps.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener?.onItemRemove(viewHolder.bindingAdapterPosition)
    }
}
