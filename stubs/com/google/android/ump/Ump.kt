// Stand-in for Google's User Messaging Platform (com.google.android.ump): the request parameters
// the app builds; no consent form is ever needed.
package com.google.android.ump

import android.content.Context

class ConsentDebugSettings private constructor(val debugGeography: Int, val testDeviceHashedIds: List<String>) {
    object DebugGeography {
        const val DEBUG_GEOGRAPHY_DISABLED = 0
        const val DEBUG_GEOGRAPHY_EEA = 1
    }

    class Builder(context: Context) {
        private var geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED
        private val ids = mutableListOf<String>()
        fun setDebugGeography(geography: Int): Builder { this.geography = geography; return this }
        fun addTestDeviceHashedId(id: String): Builder { ids.add(id); return this }
        fun build() = ConsentDebugSettings(geography, ids)
    }
}

class ConsentRequestParameters private constructor(val tagForUnderAgeOfConsent: Boolean, val consentDebugSettings: ConsentDebugSettings?) {
    class Builder {
        private var underAge = false
        private var debugSettings: ConsentDebugSettings? = null
        fun setTagForUnderAgeOfConsent(underAge: Boolean): Builder { this.underAge = underAge; return this }
        fun setConsentDebugSettings(settings: ConsentDebugSettings): Builder { debugSettings = settings; return this }
        fun build() = ConsentRequestParameters(underAge, debugSettings)
    }
}
