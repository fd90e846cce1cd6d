/*
 * Base Application that wires up startup. onCreate stores the instance in a static field, makes
 * sure the androidx.startup initializers have run, registers itself as the PromotionEvent when it
 * implements that, observes the process lifecycle for the presentation ad, and enqueues the
 * periodic statistics upload. It also implements adcore.DeviceInfo by mapping an ad type to a key
 * through DeviceInfo.getConfig, and it supplies WorkManager's configuration. Subclasses override
 * the remaining methods to give ad sources, publisher ids, the exit ad and the activities kept
 * free of app-open ads.
 */
package net.fenvaro.android.xmlparser.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ProcessLifecycleInitializer;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.fenvaro.promotion.statistics.worker.StatisticsEventWorker;

import com.google.ads.consent.DebugGeography;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.activity.AdPresentationActivity;
import net.fenvaro.android.xmlparser.initializer.MobileAdsInitializer;
import net.fenvaro.android.xmlparser.initializer.PromotionNativeInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import adsource.AdSource;
import app.promotion.ScreenRecorderPromotionManager;
import config.AppConfig;
import device.DeviceInfo;
import event.PromotionEvent;
import fenvaro.iab.lib.vip.utils.startup.KuxunVipInitializer;

/**
 * Base of the app's Application: keeps the instance, hands itself to the promotion facade when it
 * implements PromotionEvent, watches app starts for the presentation ad, and answers the ad rules
 * with the keys of its config table.
 */
public abstract class AbstractApplication extends Application implements adcore.DeviceInfo, Configuration.Provider {
    /** Unique name of the periodic statistics upload. */
    public static final String STATISTICS_WORK = "statistics_event";
    /** Config id of the presentation ad; the observer does nothing while it is empty. */
    public static final int PRESENTATION_AD = 4330;
    /**
     * Set in onCreate, and null until the first Application has run it; PresentationAd.isLoaded
     * checks for that null.
     */
    private static Application application;
    public static boolean adPresentationShown;
    /** The presentation ad is the fullscreen ad of the app's AdsHelper. */
    public static final PresentationAd presentationAd = new PresentationAd();

    public static Application getApplication() {
        return application;
    }

    /** The value of a config id from the application's extra config, or null. */
    public static String get(int id) {
        return DeviceInfo.getConfig(id);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The previous value separates the first Application in the process from a later one in
        // the same process.
        Application previous = application;
        application = this;
        // Reset so that each new Application starts with the presentation ad not yet shown.
        adPresentationShown = false;
        // androidx.startup's provider has run its initializers already where the host installs
        // providers; where it installs none (Robolectric), its discovery starts now, as the provider's would.
        if (!AppInitializer.getInstance(this).isEagerlyInitialized(ProcessLifecycleInitializer.class)) {
            new InitializationProvider().attachInfo(this, null);
        } else if (previous != null) {
            // That host's next Application in the same process (test after test): discovery keeps its
            // first results, so each initializer starts again for this one.
            new PromotionNativeInitializer().create(this);
            new MobileAdsInitializer().create(this);
            new KuxunVipInitializer().create(this);
            new ProcessLifecycleInitializer().create(this);
        }
        if (this instanceof PromotionEvent) {
            // Only subclasses that implement PromotionEvent are handed to the promotion manager;
            // for others, no call is made.
            ScreenRecorderPromotionManager.INSTANCE.setPromotionEvent((PromotionEvent) this);
        }
        // Each Application instance adds its own observer to the single process-wide lifecycle
        // owner.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AdPresentationLifecycleObserver(this));
        enqueueStatisticsUpload();
    }

    /** Uploads the stored statistics events every 12 hours while a network is there. */
    private void enqueueStatisticsUpload() {
        // The upload is tagged with the AppConfig app tag, or with the package name when the
        // subclass does not implement AppConfig.
        String appName = this instanceof AppConfig ? ((AppConfig) this).getAppTag() : getPackageName();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(StatisticsEventWorker.class, 12, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(new Data.Builder().putString("app_name", appName).build())
                .build();
        // KEEP leaves an upload that is already enqueued, together with its schedule and input,
        // untouched, so calling this on every start never restarts the period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(STATISTICS_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager reads this configuration when it initialises itself from this application;
        // it is the plain default.
        return new Configuration.Builder().build();
    }

    public List<Class<? extends Activity>> excludeAppOpenAdsActivities() {
        // Returns a new list on each call, so an override can take super's list and add its own
        // activities.
        List<Class<? extends Activity>> list = new ArrayList<>();
        list.add(AdPresentationActivity.class);
        list.add(PrivacyActivity.class);
        return list;
    }

    public List<AdSource> getAdSources() {
        // The defaults are no ad sources, no debug geography and no publisher ids; subclasses
        // override these as needed.
        return new ArrayList<>();
    }

    public DebugGeography getDebugGeography() {
        return null;
    }

    public String[] getPublisherIds() {
        return new String[0];
    }

    /** 101: the exit dialog shows a native ad, otherwise a banner. */
    public int getExitAdsType() {
        return 101;
    }

    public String getBannerAdName() {
        return "exit";
    }

    public boolean isDebug() {
        return false;
    }

    @Override
    public String getAdsKey(int source, int type) {
        // A config id with no value gives an empty key, which AdManager treats as no banner.
        String key = get(type);
        return key == null ? "" : key;
    }

    @Override
    public boolean isAdsEnabled() {
        // Always true here, so AdUtils.isAdsDisabled returns false unless a subclass overrides
        // this.
        return true;
    }

    @Override
    public boolean isDebugMode() {
        // Debug mode follows isDebug, so a single override changes both.
        return isDebug();
    }

    public static class PresentationAd {
        public boolean isLoaded() {
            // False until an Application has run onCreate; after that, the result comes from that
            // application's AdsHelper.
            return application != null
                    && com.fenvaro.promotion.ads.helper.AdsHelper.getInstance(application).isFullscreenAdLoaded();
        }
    }
}
