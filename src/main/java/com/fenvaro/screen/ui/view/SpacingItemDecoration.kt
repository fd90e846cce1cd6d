/*
 * Spaces items laid out by a GridLayoutManager. Items narrower than the full span get column-split
 * side gaps and a bottom gap, while full-width items after position 1 are pulled up by one
 * spacing.
 */
package com.fenvaro.screen.ui.view

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val params = view.layoutParams as GridLayoutManager.LayoutParams
        val layoutManager = parent.layoutManager as GridLayoutManager
        val spanIndex = params.spanSize
        val columnIndex = params.spanIndex
        val spanCount = layoutManager.spanCount
        val position = parent.getChildAdapterPosition(view)
        if (spanIndex != layoutManager.spanCount) {
            // With spacing 12 and 3 columns, column 0 gets left 0 and right 8, column 1 gets 4 and
            // 4, and column 2 gets 8 and 0, so each inner gap totals 12.
            outRect.left = spacing * columnIndex / spanCount
            outRect.right = spacing - (columnIndex + 1) * spacing / spanCount
            outRect.bottom = spacing
        } else if (position > 1) {
            outRect.top = -spacing
        }
    }
}
