/*
 * Drags across a ColorPickerView laid out at 640 x 40 and checks that the listener sees start, one
 * colour per touch, and end.
 */
package com.fenvaro.screen.ui.view

import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ColorPickerViewTest {

    @Test
    fun dragReportsTheHueUnderTheThumb() {
        val picker = ColorPickerView(RuntimeEnvironment.getApplication())
        picker.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY))
        picker.layout(0, 0, 640, 40)
        val events = mutableListOf<String>()
        picker.setOnColorPickerChangeListener(object : ColorPickerView.ColorPickerListener {
            override fun onColorPickStart(view: ColorPickerView?) { events.add("start") }
            // The alpha byte is masked off, so only RGB is compared, as six hex digits.
            override fun onColorChanged(view: ColorPickerView?, color: Int) { events.add("%06X".format(color and 0xFFFFFF)) }
            override fun onColorPickEnd(view: ColorPickerView?) { events.add("end") }
        })
        // The bar runs from x = 20 to 620 over red, yellow, green, cyan, blue, magenta, red.
        picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 20f, 0))
        picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 220f, 20f, 0))
        picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 320f, 20f, 0))
        // x = 0 lies left of the bar and reads as red. x = 220 is (220 − 20) / 600 = 1/3 of the
        // way along, which is green. x = 320 is halfway, which is cyan.
        assertEquals(listOf("start", "FF0000", "00FF00", "00FFFF", "end"), events)
    }
}
