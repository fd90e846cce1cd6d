/*
 * Extends the AppCompat SearchView so that it always claims to hold focus; the constructors only
 * pass their arguments to the superclass.
 */
package com.fenvaro.videotoolui.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SearchView

/**
 * 搜索框
 */
class CSearchView : SearchView {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    /**
     * Returns true whatever the real focus state, and isFocused below does the same.
     */
    override fun hasFocus(): Boolean {
        return true
    }

    override fun isFocused(): Boolean {
        return true
    }
}
