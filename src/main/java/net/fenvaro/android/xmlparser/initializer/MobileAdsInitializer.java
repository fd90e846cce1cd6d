/*
 * App Startup initializer that initializes the Mobile Ads SDK and mutes ad audio. Its declared
 * dependency makes PromotionNativeInitializer run first.
 */
package net.fenvaro.android.xmlparser.initializer;

import android.content.Context;

import androidx.startup.Initializer;

import com.google.android.gms.ads.MobileAds;

import java.util.Collections;
import java.util.List;

public class MobileAdsInitializer implements Initializer {
    @Override
    public Object create(Context context) {
        MobileAds.initialize(context);
        MobileAds.setAppMuted(true);
        // The returned value is only a marker result kept by App Startup.
        return Boolean.TRUE;
    }

    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.singletonList(PromotionNativeInitializer.class);
    }
}
