/*
 * Picks the title and description a gift view shows and writes the winner straight into the
 * TextView. A config string wins, then the gift's own text, then the fallback.
 */
package net.fenvaro.android.xmlparser.gift

import android.content.Context
import android.widget.TextView
import net.fenvaro.android.xmlparser.application.AbstractApplication

/**
 * Gift texts: a title or description set in the application's config (ids GIFT_TITLE and
 * GIFT_DESCRIPTION) replaces the gift's own.
 */
object GiftConfig {
    const val GIFT_TITLE = 4340
    const val GIFT_DESCRIPTION = 4341

    /** Gifts are offered unless the user removed the ads. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean = !promotion.AppUtils.isAdsRemoved(context)

    @JvmStatic
    fun getTitleConfig(context: Context): String? = AbstractApplication.get(GIFT_TITLE)

    @JvmStatic
    fun getDescriptionConfig(context: Context): String? = AbstractApplication.get(GIFT_DESCRIPTION)

    @JvmStatic
    fun setTitle(view: TextView, config: String?, title: String?, fallback: String?) {
        // Null and empty both fall through. Config "" with title "Chess" shows "Chess"; if config
        // and title are both empty, the fallback shows, and it may itself be null.
        view.text = config?.takeIf { it.isNotEmpty() } ?: title?.takeIf { it.isNotEmpty() } ?: fallback
    }

    @JvmStatic
    fun setDescription(view: TextView, config: String?, description: String?, shortDescription: String?) {
        view.text = config?.takeIf { it.isNotEmpty() } ?: description?.takeIf { it.isNotEmpty() } ?: shortDescription
    }
}
