/*
 * A Jetpack App Startup initializer whose result reports whether AbstractApplication already holds
 * the application.
 */
package net.fenvaro.android.xmlparser.initializer

import android.content.Context
import androidx.startup.Initializer
import net.fenvaro.android.xmlparser.application.AbstractApplication

/**
 * Runs before the Mobile Ads SDK starts: the promotion layer needs only the application, which
 * AbstractApplication keeps; the result tells whether it is there.
 */
class PromotionNativeInitializer : Initializer<Boolean> {
    override fun create(context: Context): Boolean = AbstractApplication.getApplication() != null

    /**
     * It has no dependencies, so App Startup may run it before any other initializer.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
