/*
 * Collects the ads helper's hide-layout flow into the activity's ad layout, suspending for as long
 * as collection runs.
 */
package com.fenvaro.screen.ui.activity

import com.fenvaro.promotion.ads.helper.AdsHelper

suspend fun collectAdsState(activity: MainActivity) {
    AdsHelper.getInstance(activity.application).hideAdLayoutFlow().collect(AdLayoutCollector(activity))
}
