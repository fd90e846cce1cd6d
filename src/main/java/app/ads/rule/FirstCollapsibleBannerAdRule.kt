/*
 * Builds an AdMob request that asks for a bottom-anchored collapsible banner by attaching a
 * network extras bundle to the request.
 */
package app.ads.rule

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import java.util.UUID

/**
 * 首个可折叠横幅广告请求规则
 */
class FirstCollapsibleBannerAdRule : BaseAdRequestRule() {

    private val ruleName: String = FirstCollapsibleBannerAdRule::class.java.simpleName

    override fun getRuleName(): String {
        return ruleName
    }

    override fun buildAdRequest(): AdRequest {
        val bundle = Bundle()
        bundle.putString("collapsible", "bottom")
        // A new random id is made on each call, so every built request carries its own collapsible
        // request id.
        bundle.putString("collapsible_request_id", UUID.randomUUID().toString());
        return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, bundle).build()
    }
}
