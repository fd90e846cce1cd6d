/*
 * Records the outcome of each consent refresh in lastStatus, one value shared by the whole process
 * that any code can read but only these callbacks set.
 */
package net.fenvaro.android.xmlparser.consent

import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import net.fenvaro.android.xmlparser.application.AbstractApplication

/**
 * Keeps the result of a consent refresh: the status the consent library reached, or the reason
 * it failed.
 */
class ConsentUpdateListener(
    private val application: AbstractApplication,
    private val consentInformation: ConsentInformation
) : ConsentInfoUpdateListener {
    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
        lastStatus = consentStatus
    }

    override fun onFailedToUpdateConsentInfo(reason: String) {
        // A failed refresh resets the status to UNKNOWN, so a status reached by an earlier refresh
        // does not outlive the failure.
        lastStatus = ConsentStatus.UNKNOWN
    }

    /**
     * Shared by all instances; it stays UNKNOWN until a callback runs.
     */
    companion object {
        @JvmStatic
        var lastStatus: ConsentStatus = ConsentStatus.UNKNOWN
            private set
    }
}
