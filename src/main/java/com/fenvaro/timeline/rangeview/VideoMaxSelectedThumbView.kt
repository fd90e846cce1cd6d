/*
 * Shows a video's frames as a horizontally scrolling row of cells, each a tenth of the view wide.
 * setupVideoThumb sets the path, the time per cell and the cell count, refreshes the adapter, and
 * then scrolls to the start after layout. The adapter reads those three fields on every bind, so
 * they must be set before the refresh.
 */
package com.fenvaro.timeline.rangeview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlin.math.ceil

/**
 * Frames of a whole video in a horizontal list; ten cells fill the view, each showing
 * [CELL_MS] of the video (a shorter video is spread over the ten), so a longer one scrolls.
 */
class VideoMaxSelectedThumbView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    RecyclerView(context, attrs, defStyleAttr) {
    private var path = ""
    private var stepMs = CELL_MS
    private var cells = 0

    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        adapter = object : Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                object : ViewHolder(ImageView(parent.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }) {}

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val image = holder.itemView as ImageView
                // Width is read at bind time. Before the first layout it is 0, and maxOf then
                // keeps each cell 1 px wide instead of zero.
                image.layoutParams = LayoutParams(maxOf(1, width / 10), LayoutParams.MATCH_PARENT)
                // frameOf takes microseconds, hence the factor 1000. Cell i shows the frame at i ×
                // stepMs ms, so with a 3000 ms step cell 4 shows 12000 ms.
                Glide.with(image).load(path).apply(RequestOptions.frameOf(position * stepMs * 1000)).into(image)
            }

            override fun getItemCount() = cells
        }
    }

    /** Shows [path]'s frames, scrolled so that [startMs] is at the left; [callback] gets true once laid out. */
    fun setupVideoThumb(path: String, durationMs: Long, startMs: Long, endMs: Long, callback: (Boolean) -> Unit) {
        this.path = path
        // Up to 60 s, the ten cells split the whole duration: 30000 ms gives a step of 3000 ms. A
        // clip under 10 ms still gets a 1 ms step, which keeps the later division by stepMs from
        // failing.
        stepMs = if (durationMs <= CELL_MS * 10) maxOf(1L, durationMs / 10) else CELL_MS
        // Longer videos keep 6000 ms a cell, and a partial last cell still counts: 95000 ms gives
        // ceil(15.83) = 16 cells, so the row scrolls.
        cells = if (durationMs <= CELL_MS * 10) 10 else ceil(durationMs / CELL_MS.toDouble()).toInt()
        adapter?.notifyDataSetChanged()
        // post runs after the pending layout, so the scroll lands on laid-out cells. startMs 12000
        // with a 6000 ms step puts cell 2 at the left edge.
        post {
            (layoutManager as LinearLayoutManager).scrollToPositionWithOffset((startMs / stepMs).toInt(), 0)
            callback(true)
        }
    }

    companion object {
        const val CELL_MS = 6000L
    }
}
