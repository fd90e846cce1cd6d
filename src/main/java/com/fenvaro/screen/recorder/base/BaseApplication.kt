/*
 * Application object that connects an abstract app framework to promotion, ad and settings
 * helpers. Main-activity lifecycle calls go to PromotionHelper: attach on create, refresh on
 * resume, results passed through, and detach on destroy. App info loading takes two steps:
 * requestAppInfo stores a completion callback, and onAppListLoaded runs it once the list arrives.
 * onCreate sets up settings and device helpers and registers banner and interstitial handlers with
 * the ad initializer. The remaining overrides return fixed configuration values.
 */
package com.fenvaro.screen.recorder.base

import adfactory.AdSourceFactory
import ads.initialize
import adsource.AdSource
import android.app.Activity
import android.content.Context
import android.widget.RelativeLayout
import androidx.multidex.MultiDex
import callbacks.InterstitialAdShowCallback
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.fenvaro.screen.ui.activity.CameraXActivity
import com.fenvaro.screen.ui.activity.FloatPaintActivity
import com.fenvaro.screen.ui.activity.FloatPermissionActivity
import com.fenvaro.screen.ui.activity.RequestScreenScreenPermissionActivity
import com.fenvaro.screen.ui.activity.SettingDialogActivity
import com.fenvaro.screen.ui.activity.ShotBigImgActivity
import com.fenvaro.screen.ui.activity.ShotSaveTopActivity
import com.fenvaro.screen.ui.activity.ShowSaveRecordDialogActivity
import com.fenvaro.screen.ui.activity.ShowShakeDialogActivity
import com.fenvaro.screen.ui.utils.initScreenSize
import app.player.PlayerSettings
import app.util2.SettingsManager
import config.AppConfig
import device.DeviceInfo
import event.AdEvent
import event.PromotionEvent
import net.fenvaro.android.xmlparser.PrivacyActivity
import net.fenvaro.android.xmlparser.application.AbstractApplication
import net.fenvaro.android.xmlparser.utils.StreamManager
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView
import promotion.AppInfo
import promotion.AppInfoListener
import promotion.PromotionHelper

class BaseApplication : AbstractApplication(), PromotionEvent, AppInfoListener, AppConfig {
    /**
     * Set only by requestAppInfo. onAppListLoaded reads it, so calling that before any
     * requestAppInfo throws UninitializedPropertyAccessException.
     */
    private lateinit var onAppInfoLoadSuccess: () -> Unit

    override fun onMainActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {
        PromotionHelper.onActivityResult(activity, requestCode, resultCode)
    }

    override fun onMainDestroy(activity: Activity) {
        PromotionHelper.detach(activity)
    }

    override fun onMainStart(activity: Activity) {
    }

    override fun onMainStop(activity: Activity) {
    }

    override fun onMainResume(activity: Activity) {
        PromotionHelper.refresh(activity)
    }

    override fun requestAppInfo(activity: Activity, onAppInfoLoaded: () -> Unit) {
        PromotionHelper.loadAppInfo(activity, this)
        onAppInfoLoadSuccess = onAppInfoLoaded
    }

    /**
     * Hands the list, which may be null, to PromotionHelper, runs the stored callback and always
     * reports true.
     */
    override fun onAppListLoaded(list: ArrayList<AppInfo>?): Boolean {
        PromotionHelper.setAppList(list)
        onAppInfoLoadSuccess.invoke()
        return true
    }

    override fun onRelease() {
        PromotionHelper.release(AbstractApplication.getApplication())
    }

    /**
     * The activity is attached before the dialog check so the helper is bound to it when
     * showDialog runs. onMainDestroy undoes this attach.
     */
    override fun onMainCreate(activity: Activity) {
        PromotionHelper.attach(activity)
        if (PromotionHelper.isDialogEnabled()) {
            PromotionHelper.showDialog(activity)
        }
    }

    override fun openPrivacyPolicy(activity: Activity) {
        // Any exception from opening the page is printed and swallowed, so the caller carries on.
        try {
            PrivacyActivity.start(activity, "https://app.example/privacy")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun sharePath(activity: Activity, path: String) {
        StreamManager.share(activity, path, "ScreenRecorder")
    }

    override fun addGiftSwitchView(activity: Activity, viewGroup: RelativeLayout?) {
        // With a null container nothing is created. Otherwise the new view is added to the
        // container before it is registered with PromotionHelper.
        viewGroup?.let {
            val giftSwitchView = GiftSwitchView(activity).apply {
                it.addView(this)
            }
            PromotionHelper.setGiftSwitchView(activity, giftSwitchView)
        }
    }

    override fun requestInterstitialAd(adEvent: AdEvent, activity: Activity) {
        // showInterstitialAd returns whether an ad was shown. When one was, adEvent finishes only
        // after the ad is dismissed.
        val show = AdsHelper.getInstance(AbstractApplication.getApplication()).showInterstitialAd(activity, "", true, object : InterstitialAdShowCallback {
            override fun onShown() {
            }

            override fun onDismissed() {
                adEvent.onFinished()
            }
        })
        // Continue right away when no interstitial was shown
        if (!show) {
            adEvent.onFinished()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Screen size, settings, player settings and device info are set up before the ad
        // initializer receives its handlers.
        initScreenSize(this)
        SettingsManager.init(this)
        PlayerSettings.loadSettings(this)
        DeviceInfo.setup(applicationContext, this)
        // Registers banner load and destroy handlers that delegate to the application's AdsHelper
        // instance. The interstitial handler matches requestInterstitialAd: it calls the listener
        // on dismissal or, when no ad is shown, right away.
        initialize(this, {
            onLoadBanner { application, viewGroup ->
                AdsHelper.getInstance(application).loadBannerAd(viewGroup.context, viewGroup)
            }
            onDestroyBanner { application, viewGroup ->
                AdsHelper.getInstance(application).destroyBannerAd(viewGroup)
            }
            onShowInterstitial { activity, listener ->
                val show = AdsHelper.getInstance(activity.application).showInterstitialAd(activity, "", true, object : InterstitialAdShowCallback {
                    override fun onShown() {
                    }

                    override fun onDismissed() {
                        listener()
                    }
                })
                if (!show) {
                    listener()
                }
            }
        })
    }

    override fun loadToolAppList(context: Context) {
        PromotionHelper.loadAppList(context, "/ToolAppList.xml")
    }

    /**
     * Builds a new list holding a single ad source on every call.
     */
    override fun getAdSources(): MutableList<AdSource> = mutableListOf<AdSource>().apply {
        add(AdSourceFactory.get().createAdSource())
    }

    override fun attachBaseContext(base: Context?) {
        // MultiDex is installed after the base context is attached, since it works on this
        // application's context.
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun excludeAppOpenAdsActivities(): MutableList<Class<out Activity?>?>? {
        // Starts from the base class's list and appends nine of this app's activity classes. A new
        // list is returned on each call.
        return mutableListOf<Class<out Activity?>?>()
            .apply { addAll(super.excludeAppOpenAdsActivities()) }
            .apply {
                add(RequestScreenScreenPermissionActivity::class.java)
                add(SettingDialogActivity::class.java)
                add(ShotBigImgActivity::class.java)
                add(ShotSaveTopActivity::class.java)
                add(ShowSaveRecordDialogActivity::class.java)
                add(ShowShakeDialogActivity::class.java)
                add(CameraXActivity::class.java)
                add(FloatPaintActivity::class.java)
                add(FloatPermissionActivity::class.java)
            }
    }

    /**
     * Fixed configuration answers: style 0, test and debug mode off, promotion on and an empty
     * extra config.
     */
    override fun getStyle(): Int = 0

    override fun isTestMode(): Boolean = false

    override fun getAppTag(): String = "ScreenRecorder1"

    override fun getExtraConfig(): String = ""

    override fun isPromotionEnabled(): Boolean = true

    override fun isDebug(): Boolean = false
}
