/*
 * Fills the row with ten equally wide frame images spread over one range of a video, rebuilding
 * them on every call.
 */
package com.fenvaro.timeline.rangeview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/** A strip of frames of a video's [startMs]..[endMs], side by side across the view. */
class VideoThumbView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr) {
    private val count = 10

    init {
        orientation = HORIZONTAL
    }

    fun loadVideoThumb(path: String, startMs: Long, endMs: Long) {
        // Each call replaces the previous frames instead of adding to them.
        removeAllViews()
        // Frames are spaced evenly from startMs, and endMs itself is never shown: 0..20000 ms
        // gives a step of 2000 and frames at 0, 2000 … 18000 ms.
        val step = (endMs - startMs) / count
        for (i in 0 until count) {
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            // Width 0 with weight 1 gives each of the ten images an equal share of the row.
            addView(image, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            Glide.with(image).load(path).apply(RequestOptions.frameOf((startMs + step * i) * 1000)).into(image)
        }
    }
}
