// Stand-in for Google's User Messaging Platform (com.google.android.ump): the request parameters
// the app builds, and a consent information that answers every update at once: no consent form is
// needed and ads may be requested.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentInformation private constructor() {
    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    var lastParameters: ConsentRequestParameters? = null
        private set

    fun requestConsentInfoUpdate(activity: Activity, parameters: ConsentRequestParameters,
                                 onSuccess: OnConsentInfoUpdateSuccessListener, onFailure: OnConsentInfoUpdateFailureListener) {
        lastParameters = parameters
        // Calls onSuccess before returning and never calls onFailure, where the SDK checks with
        // its server and answers later on the main thread.
        onSuccess.onConsentInfoUpdateSuccess()
    }

    /**
     * True once any update has been requested, whatever its parameters; the SDK answers from the
     * stored consent status, which can be true before any update in this run or false after one.
     */
    fun canRequestAds() = lastParameters != null

    companion object {
        internal val instance = ConsentInformation()
    }
}

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = ConsentInformation.instance
}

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
