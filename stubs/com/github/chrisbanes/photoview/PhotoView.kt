// Stands in for PhotoView (com.github.chrisbanes:PhotoView, served only from JitPack): the image
// viewer's page shows its picture in a plain ImageView, without pinch zoom.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * PhotoView's own methods, such as setScale and setZoomable, are absent; only ImageView's remain.
 */
class PhotoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr)
