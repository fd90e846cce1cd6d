/*
 * On each ON_START of the observed lifecycle, either launches the full-screen ad presentation or
 * refreshes ad consent information. Nothing happens when the value returned for 4330 is empty. If
 * a presentation was already shown or the presentation ad is not loaded, a consent update is
 * requested and handed to ConsentUpdateListener. Otherwise the static flag on AbstractApplication
 * is set and AdPresentationActivity is started. The flag and the ad are shared static state on
 * AbstractApplication.
 */
package net.fenvaro.android.xmlparser.application;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;

import net.fenvaro.android.xmlparser.activity.AdPresentationActivity;
import net.fenvaro.android.xmlparser.consent.ConsentUpdateListener;
import net.fenvaro.android.xmlparser.utils.DeviceUtils;

public class AdPresentationLifecycleObserver implements LifecycleObserver {
    public final Context context;

    public AdPresentationLifecycleObserver(Context context) {
        this.context = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.i("AdPresentationLifecycleObserver", "onStart");
        // The constructor's context must be the AbstractApplication instance, or this cast throws
        // ClassCastException.
        AbstractApplication abstractApplication = (AbstractApplication) this.context;
        if (!TextUtils.isEmpty(AbstractApplication.get(4330))) {
            if (AbstractApplication.adPresentationShown || !AbstractApplication.presentationAd.isLoaded()) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(abstractApplication.getApplicationContext());
                // An unset debug geography falls back to disabled.
                DebugGeography debugGeography = abstractApplication.getDebugGeography() == null
                        ? DebugGeography.DEBUG_GEOGRAPHY_DISABLED
                        : abstractApplication.getDebugGeography();
                consentInformation.setDebugGeography(debugGeography);
                consentInformation.addTestDevice(DeviceUtils.getDeviceId());
                consentInformation.requestConsentInfoUpdate(abstractApplication.getPublisherIds(), new ConsentUpdateListener(abstractApplication, consentInformation));
                return;
            }
            // Setting the flag before starting the activity makes any later ON_START take the
            // consent branch instead of showing the presentation again.
            AbstractApplication.adPresentationShown = true;
            Intent intent = new Intent(abstractApplication, AdPresentationActivity.class);
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which Android needs when an activity is
            // started from an application context.
            intent.setFlags(268435456);
            abstractApplication.startActivity(intent);
        }
    }
}
