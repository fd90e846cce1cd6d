/*
 * A text view that names the first app of the list PromotionHelper gives it and opens that app's
 * store page when tapped. It stays hidden until setAppList receives a non-empty list.
 */
package net.fenvaro.android.xmlparser.widget.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import promotion.AppInfo
import promotion.PromotionHelper

/**
 * The gift entry: shows the first promoted app of the tool app list and opens its store page;
 * hidden while the list is empty.
 */
class GiftSwitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var app: AppInfo? = null

    init {
        visibility = GONE
        setOnClickListener { app?.let { PromotionHelper.openStorePage(context, it.packageName) } }
    }

    fun setAppList(list: List<AppInfo>) {
        app = list.firstOrNull()
        text = app?.name
        visibility = if (app == null) GONE else VISIBLE
    }

    fun release() {
        // Clearing the list drops the app and hides the view.
        setAppList(emptyList())
    }
}
