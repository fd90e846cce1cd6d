/*
 * Hosts a banner ad inside a white FrameLayout and ties the ad to the lifecycle of a context that
 * is a LifecycleOwner. The ad is loaded through AdManager at construction and again on attach if
 * none exists, unless ads are disabled or the layout preview is running. Pause, resume and destroy
 * events from the lifecycle reach the ad, and detaching from the window also destroys it. Ad
 * events pass through callBackForwarder, so a listener set at any time receives later events.
 */
package net.fenvaro.android.xmlparser.widget.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import mobile.ads.core.common.AdUtils;
import mobile.ads.core.common.BannerAdsCallBack;
import mobile.ads.core.common.manager.AdManager;

public class BannerAdLayout extends FrameLayout implements LifecycleObserver {
    /**
     * Null when no ad was loaded or after destroy or detach; every ad call checks it first.
     */
    public AdView adView;
    public BannerAdsCallBack bannerAdsCallBack;
    // Forwards ad events to the callback set through setOnBannerAdsCallBack
    public BannerAdsCallBack callBackForwarder = new BannerAdsCallBack() {
        @Override
        public void onAdLoaded() {
            // Each forwarded event reads the field at event time and drops the event when no
            // listener is set.
            if (bannerAdsCallBack != null){
                bannerAdsCallBack.onAdLoaded();
            }
        }

        @Override
        public void onAdClicked() {
            if (bannerAdsCallBack != null){
                bannerAdsCallBack.onAdClicked();
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            if (bannerAdsCallBack != null){
                bannerAdsCallBack.onAdFailedToLoad(loadAdError);
            }
        }

        @Override
        public void onAdOpened() {
            if (bannerAdsCallBack != null){
                bannerAdsCallBack.onAdOpened();
            }
        }

        @Override
        public void onAdClosed() {
            if (bannerAdsCallBack != null){
                bannerAdsCallBack.onAdClosed();
            }
        }

        @Override
        public void onAdImpression() {
            if (bannerAdsCallBack != null){
                bannerAdsCallBack.onAdImpression();
            }
        }
    };
    public BannerAdLayout(Context context) {
        this(context, null);
    }

    public BannerAdLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerAdLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.WHITE);
        // Ads load only for a LifecycleOwner context; any other context leaves the layout empty
        // and unobserved.
        if (context instanceof LifecycleOwner) {
            LifecycleOwner owner = (LifecycleOwner) context;
            owner.getLifecycle().addObserver(this);
            // isInEditMode keeps the layout preview from requesting an ad.
            if (!AdUtils.isAdsDisabled(getContext()) && !isInEditMode()) {
                setBackgroundColor(Color.WHITE);
                adView = AdManager.getInstance().loadBannerAd(getContext(), this, null, callBackForwarder);
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy() {
        try {
            // Clearing the forwarder stops onAttachedToWindow from loading again after the
            // lifecycle is destroyed.
            callBackForwarder = null;
            if (adView != null) {
                adView.destroy();
                adView = null;
                removeAllViews();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach removed the observer, so it is added back here before any reload.
        if (getContext() instanceof LifecycleOwner && callBackForwarder != null) {
            ((LifecycleOwner) getContext()).getLifecycle().addObserver(this);
            // Detach destroys the ad, so a detach followed by a reattach loads a fresh one.
            if (adView == null && !AdUtils.isAdsDisabled(getContext()) && !isInEditMode()) {
                adView = AdManager.getInstance().loadBannerAd(getContext(), this, null, callBackForwarder);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the observer keeps lifecycle events from reaching a detached view.
        if (getContext() instanceof LifecycleOwner) {
            ((LifecycleOwner) getContext()).getLifecycle().removeObserver(this);
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
            removeAllViews();
        }
        super.onDetachedFromWindow();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause(){
        // With no ad loaded, pause and resume do nothing.
        if (adView != null){
            adView.pause();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void resume(){
        if (adView != null){
            adView.resume();
        }
    }


    /**
     * Can be called before or after loading starts, because the forwarder reads this field on each
     * event.
     */
    public void setOnBannerAdsCallBack(BannerAdsCallBack bannerAdsCallBack) {
        this.bannerAdsCallBack = bannerAdsCallBack;
    }
}
