package callback;

/** The default bodies of BannerAdLoadCallback's optional members. */
public final class BannerAdLoadCallbackDefaults {
    private BannerAdLoadCallbackDefaults() {
    }

    public static void onAdClicked(BannerAdLoadCallback callback) {
    }

    public static boolean isReloadEnabled(BannerAdLoadCallback callback) {
        return false;
    }
}
