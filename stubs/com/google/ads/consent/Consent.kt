// Stand-in for the legacy Google consent library (com.google.ads.consent): every consent update
// answers at once that ads may be served non-personalized; no form is ever needed.
package com.google.ads.consent

import android.content.Context

enum class DebugGeography { DEBUG_GEOGRAPHY_DISABLED, DEBUG_GEOGRAPHY_EEA, DEBUG_GEOGRAPHY_NOT_EEA }

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(reason: String)
}

class ConsentInformation private constructor() {
    var debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED
    val testDevices = mutableListOf<String>()
    var consentStatus = ConsentStatus.UNKNOWN
        private set

    fun addTestDevice(deviceId: String) {
        testDevices.add(deviceId)
    }

    /**
     * Answers NON_PERSONALIZED before returning, ignores the publisher IDs and never fails; the
     * library queries its server and calls back later.
     */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        consentStatus = ConsentStatus.NON_PERSONALIZED
        listener.onConsentInfoUpdated(consentStatus)
    }

    companion object {
        private var instance: ConsentInformation? = null

        @JvmStatic
        fun getInstance(context: Context): ConsentInformation =
            instance ?: ConsentInformation().also { instance = it }
    }
}
