/*
 * Subclasses pair a rule name with the request each load uses.
 */
package app.ads.rule

import com.google.android.gms.ads.AdRequest

/**
 * A rule that supplies the AdRequest for a banner load.
 */
abstract class BaseAdRequestRule {
    abstract fun getRuleName(): String

    abstract fun buildAdRequest(): AdRequest
}
