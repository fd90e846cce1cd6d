/*
 * Gives AdsHelper an activity for its fullscreen ad: onCreate asks for the ad and finishes
 * immediately, whatever the outcome.
 */
package net.fenvaro.android.xmlparser.activity

import android.app.Activity
import android.os.Bundle
import com.fenvaro.promotion.ads.helper.AdsHelper

/**
 * Shows the presentation (fullscreen) ad at app start and closes.
 */
class AdPresentationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdsHelper.getInstance(application).showFullscreenAd(this)
        finish()
    }
}
