/*
 * Converts an ad height setting to pixels for a layout: -3 and -4 fill the parent, -2 picks a
 * banner height from the screen height, and other values count as dp.
 */
package app.util

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ViewGroup

fun toAdSize(context: Context, adsHeight: Int): Int {
    val displayMetrics = context.resources.displayMetrics
    // -4、-3 铺满父布局，-2 按屏幕高度选择横幅高度，其余按 dp 换算
    return when (adsHeight) {
        -4,
        -3 -> ViewGroup.LayoutParams.MATCH_PARENT
        -2 -> {
            (bannerHeightDp(displayMetrics) * displayMetrics.density).toInt()
        }
        else -> {
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                adsHeight.toFloat(),
                displayMetrics
            ).toInt()
        }
    }
}

/**
 * 根据给定的显示指标确定标准的横幅大小。
 */
private fun bannerHeightDp(displayMetrics: DisplayMetrics): Int {
    val deviceHeight = (displayMetrics.heightPixels / displayMetrics.density).toInt()
    // Screen height in dp: 1920 px at density 3.0 gives 640, so the banner is 50 dp, or 150 px.
    return when {
        deviceHeight <= 400 -> 32
        deviceHeight <= 720 -> 50
        else -> 90
    }
}
