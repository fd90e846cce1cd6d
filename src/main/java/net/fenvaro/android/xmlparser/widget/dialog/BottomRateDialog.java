/*
 * Shows a bottom exit dialog that asks for a star rating and fills a promotion slot with a banner
 * or native ad, a gift card for another app, or nothing. onViewCreated looks up the views, reads
 * the preferences and the gift list, and wires the stars through setupStars. It then picks the
 * promotion, calling addAdView or bindGift, and onClick handles every tap after that. Submitting a
 * one to three star choice with the rate button, or tapping four or five stars, stores the
 * APP_RATE flag. Exiting by button or back press also finishes the host activity, and a restore or
 * an orientation change simply dismisses the dialog.
 */
package net.fenvaro.android.xmlparser.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.fenvaro.promotion.ads.helper.AdsHelper;
import com.fenvaro.promotion.ads.widget.view.MarqueeButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.fenvaro.android.xmlparser.application.AbstractApplication;
import net.fenvaro.android.xmlparser.gift.GiftConfig;
import net.fenvaro.android.xmlparser.utils.DeviceUtils;
import net.fenvaro.android.xmlparser.utils.StoreUtils;
import net.fenvaro.promotionsdk.R;

import promotion.AdLoader;
import promotion.AdGift;
import promotion.AppUtils;

public class BottomRateDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = BottomRateDialog.class.getCanonicalName();
    /**
     * Enabled by a one to three star tap; its tag holds the chosen star index.
     */
    private MarqueeButton rateButton;
    /**
     * Star index 0 to 4 mapped to a rating drawable, filled in setupStars.
     */
    private SparseIntArray starDrawables;
    /**
     * Stars in order one to five, so a view's index is its rating minus one.
     */
    private List<View> starViews;
    private ArrayList<AdGift> adList;
    /**
     * Gift shown on the card and opened by the install click; null until bindGift runs.
     */
    private AdGift currentAd;
    private SharedPreferences preferences;
    private LottieAnimationView animationView;
    private Group rateGroup;
    private ConstraintLayout giftLayout;
    private AppCompatTextView adTagView;
    /**
     * Orientation when the view was created, compared in onConfigurationChanged.
     */
    private int orientation;


    /**
     * Binds the title, description and icon of the chosen gift and routes clicks on the gift
     * layout and install button to onClick. currentAd ends as the first app in adList that isn't
     * installed, or as adList.get(0) when all of them are. In that second case the card is still
     * bound but hidden. It does nothing when adList is null or empty.
     */
    private void bindGift(AppCompatTextView gift_title, AppCompatTextView gift_description, AppCompatImageView gift_icon, MarqueeButton mtn_install) {
        boolean canShow = false;
        if (adList != null && !adList.isEmpty()) {
            // Hide the gift when every listed app is already installed
            for (AdGift adGift : adList) {
                // canShow is reassigned on every pass and the loop breaks at the first missing
                // app, so it ends true only when every app was installed.
                if (!(canShow = StoreUtils.isAppInstalled(requireActivity(), adGift.getPackageName()))) {
                    currentAd = adGift;
                    break;
                }
            }

            if (canShow) {
                giftLayout.setVisibility(View.GONE);
                adTagView.setVisibility(View.GONE);
            } else {
                giftLayout.setVisibility(View.VISIBLE);
                adTagView.setVisibility(View.VISIBLE);
            }


            // The first app that is not installed is the one shown and opened by the install click.
            if (canShow) currentAd = adList.get(0);
            GiftConfig.setTitle(gift_title, GiftConfig.getTitleConfig(requireContext()), currentAd.getTitle(), currentAd.getTitle());
            GiftConfig.setDescription(gift_description, GiftConfig.getDescriptionConfig(requireContext()), currentAd.getDescription(), currentAd.getShortDescription());
            // The bitmap returned directly is applied below when not null, and the callback
            // applies any non-null bitmap it receives, so either path can set the icon.
            Bitmap icon = new AdLoader().loadIcon(AppUtils.iconCachePath, currentAd, ((s, bitmap) -> {
                if (bitmap != null)
                    gift_icon.setImageBitmap(bitmap);
            }));
            if (icon != null) {
                gift_icon.setImageBitmap(icon);
            }
            giftLayout.setOnClickListener(this);
            mtn_install.setOnClickListener(this);
        }

    }


    /**
     * Moves the ad view into content_layout. Android throws if a view that still has a parent is
     * added elsewhere, so the old parent is emptied first; removeAllViews drops every child of
     * that parent, not only the ad. For native ads, the parent of native_ads_layout is also made
     * transparent, and the headline and body take the exit dialog's primary and secondary text
     * colors.
     */
    private void addAdView(FrameLayout adView, FrameLayout content_layout, boolean isBanner) {
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeAllViews();
        }
        content_layout.removeAllViews();
        content_layout.addView(adView);
        if (!isBanner) {
            View view = adView.findViewById(R.id.native_ads_layout);
            if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
            }

            TextView headline = adView.findViewById(R.id.ads_headline_text_view);
            TextView body = adView.findViewById(R.id.ads_body_text_view);

            final int primary = ContextCompat.getColor(requireContext(), R.color.promotion_exit_dialog_text_color_primary);
            final int secondary = ContextCompat.getColor(requireContext(), R.color.promotion_exit_dialog_text_color_secondary);

            headline.setTextColor(primary);
            body.setTextColor(secondary);
        }

    }


    /**
     * Shows the rate group and mirrors the animation horizontally in right-to-left layouts. It
     * then copies the star views in order, fills starDrawables for indexes 0 to 4 and routes star
     * clicks to onClick.
     */
    private void setupStars(final Group group, List<View> viewList) {
        rateGroup.setVisibility(View.VISIBLE);
        if (DeviceUtils.isRtl(requireContext())) {
            animationView.setScaleX(-1f);
        }
        starViews = new ArrayList<>(viewList);
        starDrawables = new SparseIntArray();
        starDrawables.put(0, R.drawable.ic_rating_1_star);
        starDrawables.put(1, R.drawable.ic_rating_2_star);
        starDrawables.put(2, R.drawable.ic_rating_3_star);
        starDrawables.put(3, R.drawable.ic_rating_4_star);
        starDrawables.put(4, R.drawable.ic_rating_5_star);
        // When the animation ends, the animation view is hidden but keeps its space, and the star
        // group is shown in its place.
        animationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animationView.setVisibility(View.INVISIBLE);
                group.setVisibility(View.VISIBLE);
            }
        });
        for (View view : starViews) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Stars one to three only record a choice; the user must then press the rate button to
        // submit it.
        if (id == R.id.iv_1_star || id == R.id.iv_2_star || id == R.id.iv_3_star) {
            rateButton.setEnabled(true);
            if (animationView.isAnimating()) {
                animationView.setVisibility(View.INVISIBLE);
                animationView.cancelAnimation();
            }
            // position is the star's index, 0 to 2 here, and every star up to it is selected:
            // tapping star two gives position 1 and selects stars one and two.
            int position = starViews.indexOf(v);
            for (int i = 0; i < starViews.size(); i++) {
                starViews.get(i).setSelected(i <= position);
            }

            // The tag carries the chosen index to the rate button branch; a null tag means no star
            // has been picked yet.
            rateButton.setTag(position);

        } else if (id == R.id.btn_rate) {
            if (rateButton.getTag() != null) {
                // With five stars this is index minus 3: one star gives 0 - 3 = -3 and three stars
                // give 2 - 3 = -1, so every tag set by the branch above is negative and the rating
                // is stored.
                int deltaValue = Integer.parseInt(rateButton.getTag().toString()) - (starViews.size() - 2);
                if (deltaValue < 0) {
                    Toast.makeText(requireContext(), R.string.rate_submitted, Toast.LENGTH_SHORT).show();
                    preferences.edit().putBoolean("APP_RATE", true).apply();
                }
                dismissAllowingStateLoss();
            } else {
                // Without a chosen star the dialog stays open and only shows a hint.
                Toast.makeText(requireContext(), R.string.dialog_fivestar_sub, Toast.LENGTH_SHORT).show();

            }
        } else if (id == R.id.btn_exit) {
            // Closes the dialog and finishes the host activity, the same as a back press in
            // onCreateDialog.
            dismissAllowingStateLoss();
            requireActivity().finish();
        } else if (id == R.id.layout_content) {
            // A tap on the layout_content frame just closes the dialog.
            dismissAllowingStateLoss();
        } else if (id == R.id.layout_gift || id == R.id.btn_install) {
            if (currentAd != null) {
                AppUtils.setOpenedExternally(true);
                // The referrer is URL-encoded: %3D is '=' and %26 is '&', so the store receives
                // utm_source and utm_medium as separate parameters.
                AppUtils.openStore(requireActivity(), currentAd.getPackageName(),
                        "&referrer=utm_source%3Dexample_exit_bottom_ad_" + AppUtils.getReferrerTag()
                        + "%26utm_medium%3Dclick_download");
            }
        } else if (id == R.id.iv_4_star || id == R.id.iv_5_star) {
            // Four or five stars skip the rate button. The app goes straight to the platform
            // review flow, or to its store page when in-app review isn't supported, then stores
            // the flag and dismisses.
            AppUtils.setOpenedExternally(true);
            if (DeviceUtils.supportsInAppReview(requireActivity().getApplication())) {
                StoreUtils.requestInAppReview(requireActivity());
            } else {
                StoreUtils.openStorePage(requireActivity(), requireContext().getPackageName());
            }
            Toast.makeText(requireContext(), R.string.fenvaro_rate_feedback_message, Toast.LENGTH_SHORT).show();
            preferences.edit().putBoolean("APP_RATE", true).apply();
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotating after the view exists closes the dialog instead of rebuilding it.
        if (newConfig.orientation != orientation) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the fragment is being recreated. It is dismissed rather than
        // restored, so the style is set only on a fresh instance.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        } else {
            setStyle(STYLE_NORMAL, R.style.Promotion_Dialog_Bottom_Exit);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            Window win = getDialog().getWindow();
            if (win != null) {
                int color = ContextCompat.getColor(getDialog().getContext(), R.color.promotion_exit_dialog_background_color);
                win.setNavigationBarColor(ColorUtils.setAlphaComponent(color, 51));
                win.setNavigationBarColor(color);
            }
        }
        return inflater.inflate(R.layout.layout_dialog_bottom_rate, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored for onConfigurationChanged to compare against.
        this.orientation = getResources().getConfiguration().orientation;
        FrameLayout content_layout = view.findViewById(R.id.layout_content);
        FrameLayout ads_content_layout = view.findViewById(R.id.ads_content_layout);
        adTagView = view.findViewById(R.id.ad_tag_text_view);

        rateGroup = view.findViewById(R.id.group_rate);
        Group starGroup = view.findViewById(R.id.group_star);

        AppCompatImageView star1 = view.findViewById(R.id.iv_1_star);

        AppCompatImageView star2 = view.findViewById(R.id.iv_2_star);

        AppCompatImageView star3 = view.findViewById(R.id.iv_3_star);

        AppCompatImageView star4 = view.findViewById(R.id.iv_4_star);

        AppCompatImageView star5 = view.findViewById(R.id.iv_5_star);

        animationView = view.findViewById(R.id.animation_view);

        giftLayout = view.findViewById(R.id.layout_gift);
        AppCompatTextView gift_title = view.findViewById(R.id.tv_title);
        AppCompatTextView gift_description = view.findViewById(R.id.tv_description);
        AppCompatImageView gift_icon = view.findViewById(R.id.iv_icon);

        rateButton = view.findViewById(R.id.btn_rate);

        MarqueeButton exitButton = view.findViewById(R.id.btn_exit);
        MarqueeButton installButton = view.findViewById(R.id.btn_install);


        // Default shared preferences hold the APP_RATE flag written by onClick.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        boolean adsRemoved = AppUtils.isAdsRemoved(requireContext());

        adList = AppUtils.getGiftList();

        // The list order fixes each star's index, which onClick uses as its rating.
        setupStars(starGroup, Arrays.asList(star1, star2, star3, star4, star5));

        // One promotion layout is chosen. Nothing shows when ads are removed, and only the gift
        // shows in gift-only mode. Otherwise the ad, the gift or neither shows, depending on what
        // is available.
        if (adsRemoved) {
            giftLayout.setVisibility(View.GONE);
            ads_content_layout.setVisibility(View.GONE);
            adTagView.setVisibility(View.GONE);
        } else if (AppUtils.isGiftOnlyMode(requireContext())) {
            ads_content_layout.setVisibility(View.GONE);

            if (adList != null && !adList.isEmpty()) {
                bindGift(gift_title, gift_description, gift_icon, installButton);
            } else {
                giftLayout.setVisibility(View.GONE);
                adTagView.setVisibility(View.GONE);
            }

        } else {
            Application application = requireActivity().getApplication();
            boolean isBanner = true;
            FrameLayout adView;
            // Native ads are used only when the application is an AbstractApplication that reports
            // exit ads type 101; every other case uses the banner view.
            if (application instanceof AbstractApplication) {
                int type = ((AbstractApplication) application).getExitAdsType();
                if (type == 101) {
                    isBanner = false;
                    adView = AdsHelper.getInstance(application).getNativeAdView();
                } else {
                    adView = AdsHelper.getInstance(application).getBannerAdView();
                }
            } else {
                adView = AdsHelper.getInstance(application).getBannerAdView();
            }
            boolean canShow = false;
            // An ad counts as available only if the helper returned a view that already has
            // children.
            boolean hasAd = (adView != null && adView.getChildCount() > 0);
            if (adList != null && !adList.isEmpty()) {
                for (AdGift adGift : adList) {
                    // The loop stops at the first missing app with canShow false. The negation
                    // below then makes canShow true exactly when some gift app isn't installed;
                    // with a null or empty list it stays false.
                    if (!(canShow = StoreUtils.isAppInstalled(requireActivity(), adGift.getPackageName()))) {
                        break;
                    }
                }
                canShow = !canShow;
            }

            if (canShow && hasAd) {
                // Show the ad about 70% of the time, otherwise the gift
                int value = new Random(System.currentTimeMillis()).nextInt(10) + 1;
                // nextInt(10) + 1 ranges from 1 to 10, so values 4 to 10 (seven of ten) show the
                // ad and 1 to 3 show the gift.
                if (value > 3) {
                    addAdView(adView, ads_content_layout, isBanner);
                    giftLayout.setVisibility(View.GONE);
                } else {
                    ads_content_layout.setVisibility(View.GONE);
                    bindGift(gift_title, gift_description, gift_icon, installButton);

                }

            } else if (hasAd) {
                // With only an ad available the gift card is hidden and the ad tag is left as it
                // is.
                addAdView(adView, ads_content_layout, isBanner);
                giftLayout.setVisibility(View.GONE);
            } else if (canShow) {
                ads_content_layout.setVisibility(View.GONE);
                bindGift(gift_title, gift_description, gift_icon, installButton);
            } else {
                // Nothing to promote, so the gift card, the ad slot and the ad tag are all hidden.
                giftLayout.setVisibility(View.GONE);
                ads_content_layout.setVisibility(View.GONE);
                adTagView.setVisibility(View.GONE);
            }


        }


        view.findViewById(R.id.layout_exit).setOnClickListener(this);
        content_layout.setOnClickListener(this);

        rateButton.setOnClickListener(this);

        exitButton.setOnClickListener(this);

    }

    /**
     * Takes no arguments; everything the dialog needs is read in onViewCreated.
     */
    public static BottomRateDialog newInstance() {
        return new BottomRateDialog();
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A back press runs the superclass handling, then dismisses and finishes the host
        // activity, just like the exit button.
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                dismissAllowingStateLoss();
                requireActivity().finish();
            }
        };
    }
}
