package callback;

import adtype.LoadedAd;

/** Result of the exit banner load. */
public interface BannerAdLoadCallback {
    void onAdLoaded(LoadedAd loadedAd);

    void onAdFailedToLoad(String message);

    void onAdClicked();

    boolean isReloadEnabled();
}
