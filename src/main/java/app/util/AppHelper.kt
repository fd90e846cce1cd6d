/*
 * Context and Application helpers: build the consent request for Google's User Messaging Platform,
 * test whether a given activity class is on top of the running task, and test whether the default
 * locale's country is CN.
 */
package app.util

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.text.TextUtils
import app.base.DeviceInfo
import app.device.DeviceIdUtils
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentDebugSettings.DebugGeography
import com.google.android.ump.ConsentRequestParameters
import java.util.Locale

fun Application.buildConsentRequest(): ConsentRequestParameters {
    val builder = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false)
    // 应用要求时，为测试设备设置 EEA 调试地区
    if (this is DeviceInfo && (this as DeviceInfo).isConsentRequired()) {
        // The hashed id of the running device is the one added as test device, so the debug
        // geography applies on this device only.
        val debugSettings = ConsentDebugSettings.Builder(this)
            .setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA)
            .addTestDeviceHashedId(DeviceIdUtils.getHashedDeviceId(this))
            .build()
        builder.setConsentDebugSettings(debugSettings)
    }
    return builder.build()
}

fun Context.isActivityOnTop(activityClass: Class<out Activity>): Boolean {
    var result = false
    try {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // An empty task list or a null top activity throws here; the catch below then leaves the
        // result false.
        val topActivity = activityManager.getRunningTasks(1)[0].topActivity
        val topActivityClassName = topActivity!!.className
        result = topActivityClassName == activityClass.name
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return result
}

// 判断是否中国大陆地区
fun Context.isChinaLocale(): Boolean {
    val country = Locale.getDefault().country
    val countryCode = country.uppercase(Locale.getDefault())
    return TextUtils.equals(countryCode, "CN")
}
