/*
 * Stacks a single still image, a RangeView overlay and a centered hint text, in that drawing
 * order, inside one left-to-right ConstraintLayout. initView reads the styled attributes once to
 * build all three children. setupThumb later loads the image with Glide and hides the hint either
 * when the image is ready or when the caller runs the retry after a failure. The other public
 * methods pass range setup, seek position, the dragging listener and the cuttable flag straight to
 * the RangeView. Each of them does nothing while that view is null.
 */
package com.fenvaro.timeline.rangeview

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.fenvaro.timeline.R
import kotlin.math.roundToInt

class RangeSingleThumbView : ConstraintLayout {

    var thumbImage: ImageView? = null
    var hintText: TextView? = null
    var rangeView: RangeView? = null
    /**
     * Fallback when rImageCorner is not set. setupThumb reads the current value at call time, so
     * changing it after construction affects only the Glide transform, not the background shape.
     */
    var cornerRadius = 20f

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

    @SuppressLint("SetTextI18n")
    private fun initView(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) {
        layoutDirection = LAYOUT_DIRECTION_LTR
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.RangeView,
            defStyleAttr, defStyleRes
        )

        cornerRadius = typedArray.getDimension(R.styleable.RangeView_rImageCorner, cornerRadius)

        thumbImage = AppCompatImageView(context, attrs, defStyleAttr).apply {
            id = ViewCompat.generateViewId()
            isFocusable = false
            isFocusableInTouchMode = false
            scaleType = ImageView.ScaleType.FIT_XY
            // RoundRectShape takes an x and a y radius for each of the four corners, hence eight
            // equal values.
            val radii = floatArrayOf(
                cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius
            )
            val drawable = ShapeDrawable(RoundRectShape(radii, null, null))
            // This coloured rounded shape is what shows in the image's place until Glide sets a
            // drawable; the fallback colour is gray.
            drawable.paint.color =
                typedArray.getColor(
                    R.styleable.RangeView_rColorBackground,
                    Color.GRAY
                )
            background = drawable
        }

        hintText = AppCompatTextView(context, attrs, defStyleAttr).apply {
            id = ViewCompat.generateViewId()
            isFocusable = false
            isFocusableInTouchMode = false
            // Falls back to a fixed text when rHintText is absent.
            text = typedArray.getString(R.styleable.RangeView_rHintText) ?: "Loading..."
            setTextColor(
                typedArray.getColorStateList(R.styleable.RangeView_rHintTextColor)
                    ?: ColorStateList.valueOf(Color.GRAY)
            )
            gravity = Gravity.CENTER
            // The size is set in raw pixels, so the 40f fallback is pixels, not sp.
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                typedArray.getDimension(R.styleable.RangeView_rHintTextSize, 40f)
            )
        }

        rangeView = RangeView(context, attrs, defStyleAttr).apply {
            id = ViewCompat.generateViewId()
            // 关闭默认背景
            showBg = false
        }

        val thumbLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )
        // Defaults are raw pixels, 40 horizontally and 5 vertically; only the image is inset,
        // while the RangeView and hint fill the whole layout.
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
        val rangeLayoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Matching the parent with centered gravity puts the hint in the middle of the whole view,
        // not just the inset image.
        val hintLayoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        typedArray.recycle()
        // Add order sets the z-order: the hint is drawn over the RangeView, which is drawn over
        // the image.
        addView(thumbImage, thumbLayoutParams)
        addView(rangeView, rangeLayoutParams)
        addView(hintText, hintLayoutParams)
    }

    fun setRangeValues(minValue: Float, maxValue: Float, scaleFactor: Float) {
        rangeView?.setRangeValues(minValue, maxValue, scaleFactor)
    }

    fun setupThumb(
        path: String,
        onFailed: (() -> Unit) -> Unit
    ) {
        // Does nothing while thumbImage is null.
        thumbImage?.let { thumbImage ->
            val requestOptions = RequestOptions()
                .transform(RoundedCorners(cornerRadius.roundToInt()))
                .downsample(DownsampleStrategy.FIT_CENTER)
            Glide.with(thumbImage.context)
                .load(path)
                .apply(requestOptions)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The caller gets a retry action and decides whether and when to run it.
                        // The retry reloads the same path with the same options but without this
                        // listener, and it hides the hint straight away rather than waiting for
                        // the reload.
                        onFailed.invoke {
                            Glide.with(thumbImage.context)
                                .load(path).apply(requestOptions)
                                .into(thumbImage)
                            onThumbLoaded()
                        }
                        // Returning true tells Glide the failure is handled, so the target's own
                        // failure handling is skipped.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        onThumbLoaded()
                        // Returning false lets Glide go on to set the drawable into thumbImage.
                        return false
                    }
                }).into(thumbImage)
        }
    }

    fun setCuttable(cuttable: Boolean) {
        rangeView?.cuttable = cuttable
    }

    fun setRangeDraggingChangeListener(rangeDraggingChangeListener: RangeView.RangeDraggingChangeListener?) {
        rangeView?.rangeDraggingChangeListener = rangeDraggingChangeListener
    }

    fun setSeekValue(value: Float) {
        rangeView?.seekValue = value
    }

    fun mapValueToPosition(value: Float): Float {
        return rangeView?.mapValueToPosition(value) ?: 0F
    }

    // 缩略图加载结束
    private fun onThumbLoaded() {
        hideHint()
    }

    fun hideHint() {
        // GONE rather than INVISIBLE, so it takes no space; nothing in this class makes the hint
        // visible again.
        hintText?.visibility = View.GONE
    }

    fun updateRange(leftPosition: Float, rightPosition: Float, initDefRangeOnPosition: Boolean) {
        rangeView?.updateRange(leftPosition, rightPosition, initDefRangeOnPosition)
    }

}
