/*
 * Gives every RecyclerView item the same offsets on all four sides. Neighbouring offsets add up,
 * so two stacked items sit 2 × vertical apart, while the first and last items keep a single
 * vertical gap to the list edges.
 */
package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Leaves [horizontal] px left and right and [vertical] px above and below each item. */
class SpaceItemDecoration(private val horizontal: Int, private val vertical: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(horizontal, vertical, horizontal, vertical)
    }
}
