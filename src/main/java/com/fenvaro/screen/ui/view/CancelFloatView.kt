/*
 * Draws the cancel target for a floating capture button. It always draws a remove image and, while
 * the cancel state is on, draws a centered floating-button image over it. The constructor decodes
 * both bitmaps, choosing the camera image when tag is "shot". It also computes portrait and
 * landscape cancel rectangles and sizes the view to the remove bitmap. showCancel and hideCancel
 * switch isCancelShown and invalidate, and onDraw reads that flag. Both methods act only while the
 * view has a windowToken.
 */
package com.fenvaro.screen.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.util2.AndroidUtils
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.dpToPx
import com.fenvaro.screen.ui.utils.vibrate2
import measure.MeasureUtils

/**
 * 取消录制按钮自定义View
 */
class CancelFloatView @JvmOverloads constructor(
    c: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    tag: String = ""
) :
    View(c, attrs, defStyleAttr) {

    /**
     * Cancel area in screen coordinates for each orientation. Both rectangles are computed once,
     * in init.
     */
    var portraitCancelAreaRect: RectF
    var landscapeCancelAreaRect: RectF
    var portraitCancelHeight = 0
    var landscapeCancelHeight = 0

    private var isCancelShown = false
    private var removeBitmap: Bitmap
    private var floatingBitmap: Bitmap

    var viewHeight = 0
    var viewWidth = 0

    /**
     * floatingBitmap is chosen from the constructor tag in init, so a later setTag does not change
     * which image is drawn.
     */
    private var tag = tag
    var attachWindow = false
    var show = false
    fun isShow(): Boolean {
        return show
    }


    init {
        // Top of the cancel area is half the screen height plus 40dp. Landscape uses half the
        // screen width instead.
        portraitCancelHeight =
            (AndroidUtils.getScreenHeight() / 2 + context.dpToPx(40))
        landscapeCancelHeight =
            (AndroidUtils.getScreenWidth() / 2 + context.dpToPx(40))
        removeBitmap = BitmapFactory.decodeResource(
            context.resources,
            R.mipmap.home_screen_recording_remove
        )
        floatingBitmap = if("shot" == tag){
             BitmapFactory.decodeResource(
                context.resources,
                R.mipmap.floating_camera
            )
        }else{
            BitmapFactory.decodeResource(
                context.resources,
                R.mipmap.floating_screen_recording
            )
        }

        // Centered horizontally and sized to removeBitmap. Example: screen width 1080, a 200x200
        // bitmap and portraitCancelHeight 1300 give the rectangle 440, 1300, 640, 1500.
        portraitCancelAreaRect = RectF(
            AndroidUtils.getScreenWidth() / 2 - removeBitmap.width / 2f,
            portraitCancelHeight.toFloat(),
            AndroidUtils.getScreenWidth() / 2 + removeBitmap.width / 2f,
            (portraitCancelHeight + removeBitmap.height).toFloat()
        )
        landscapeCancelAreaRect = RectF(
            AndroidUtils.getScreenHeight() / 2 - removeBitmap.width / 2f,
            landscapeCancelHeight.toFloat(),
            AndroidUtils.getScreenHeight() / 2 + removeBitmap.width / 2f,
            (landscapeCancelHeight + removeBitmap.height).toFloat()
        )
        // The remove bitmap's size becomes the view's own size, which measuring and the centering
        // in onDraw both use.
        viewHeight = removeBitmap.height
        viewWidth = removeBitmap.width
    }

    private fun measureHeight(measureSpec: Int): Int {
        var result = 0
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        // EXACTLY takes the parent's size, and UNSPECIFIED takes viewHeight. AT_MOST passes
        // viewHeight and the parent's size to MeasureUtils.limitSize.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            result = viewHeight
            if (specMode == MeasureSpec.AT_MOST) {
                result = MeasureUtils.limitSize(viewHeight, specSize)
            }
        }
        return result
    }

    private fun measureWidth(measureSpec: Int): Int {
        var result = 0
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        // Same rule as measureHeight, applied to viewWidth.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            result = viewWidth
            if (specMode == MeasureSpec.AT_MOST) {
                result = MeasureUtils.limitSize(viewWidth, specSize)
            }
        }
        return result
    }

    fun showCancel() {
        // vibrate2 and the redraw happen only when the state changes to shown, so repeated calls
        // while already shown do nothing.
        if (windowToken != null && !isCancelShown) {
            // 手机震动
            context.vibrate2(50L)
            isCancelShown = true
            invalidate()
        }
    }

    fun hideCancel() {
        if (this.windowToken != null && isCancelShown) {
            // Decodes the remove bitmap again from the same resource before redrawing.
            removeBitmap = BitmapFactory.decodeResource(
                context.resources,
                R.mipmap.home_screen_recording_remove
            )
            isCancelShown = false
            invalidate()
        }
    }

    fun reset() {
    }

    fun setTag(tag: String) {
        this.tag = tag
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Exceptions thrown while drawing are printed rather than passed out of onDraw.
        try {
            canvas?.drawBitmap(removeBitmap, 0f, 0f, null)
            if (isCancelShown) {
                // Centers floatingBitmap inside viewWidth x viewHeight, where viewWidth / 2 is
                // integer division. Example: a view 200 wide and a bitmap 120 wide give x = 100 -
                // 60 = 40.
                canvas?.drawBitmap(
                    floatingBitmap, viewWidth / 2 - floatingBitmap.width / 2f,
                    viewHeight / 2 - floatingBitmap.height / 2f, null
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            measureWidth(widthMeasureSpec),
            measureHeight(heightMeasureSpec)
        )
    }

}
