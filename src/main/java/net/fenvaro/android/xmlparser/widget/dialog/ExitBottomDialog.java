/*
 * Shows an exit dialog that asks for a star rating, promotes other apps and can carry a banner ad,
 * then closes the host activity when the user leaves. onCreate reads the rated and show-ad flags
 * from the arguments, and onViewCreated binds the views, attaches or loads the banner and chooses
 * between the rating state and the rated state. onClick then handles every tap: star selection
 * stores the chosen index on the rate button, and the rate button reads it back to record the
 * rating. showRatedState swaps the rating controls for the gift grid. A broadcast receiver
 * registered in onViewCreated can close the dialog and is unregistered in onDestroy.
 */
package net.fenvaro.android.xmlparser.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.fenvaro.promotion.ads.helper.AdsHelper;
import com.fenvaro.promotion.ads.widget.view.MarqueeButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fenvaro.android.xmlparser.application.AbstractApplication;
import net.fenvaro.android.xmlparser.gift.GiftConfig;
import net.fenvaro.android.xmlparser.utils.StoreUtils;
import net.fenvaro.promotionsdk.R;

import callback.BannerAdLoadCallback;
import callback.BannerAdLoadCallbackDefaults;

import promotion.AdGift;
import promotion.AdLoader;
import promotion.AppUtils;

/**
 * Serves as the click listener for the stars, gift card, install, rate, exit and content views,
 * telling them apart by view id in onClick.
 */
public class ExitBottomDialog extends DialogFragment implements View.OnClickListener {
    public final static String TAG = ExitBottomDialog.class.getCanonicalName();
    private Group rateGroup;
    private ImageSwitcher starSwitcher;
    /**
     * Holds the five star views in order, so each view's index (0 to 4) is the rating position; it
     * is set only when the dialog opens unrated.
     */
    private List<View> starViews;
    private MarqueeButton rateButton;
    /**
     * Maps a star index to the matching rating drawable, for example index 2 to ic_rating_3_star.
     */
    private SparseIntArray starImages;
    private LottieAnimationView animationView;
    private ConstraintLayout ratedGiftLayout;
    private ConstraintLayout giftLayout;
    private AdGift gift;
    private SharedPreferences preferences;
    private ArrayList<AdGift> gifts;
    /**
     * Starts from the "is_rated" argument and becomes true once the rate button records a rating;
     * afterwards the rate button only dismisses.
     */
    private boolean rated = false;
    private boolean showAd = false;
    /**
     * Holds the orientation seen when the view was built, compared in onConfigurationChanged.
     */
    private int orientation;
    private BroadcastReceiver dismissReceiver;
    private ConstraintLayout exitLayout;


    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            Window window = getDialog().getWindow();
            if (window != null) {
                // The navigation bar ends up with the dialog background color, so it blends with
                // the bottom sheet.
                int color = ContextCompat.getColor(getDialog().getContext(), R.color.promotion_exit_dialog_background_color);
                window.setNavigationBarColor(ColorUtils.setAlphaComponent(color, 51));
                window.setNavigationBarColor(color);
            }
        }
        return inflater.inflate(R.layout.layout_dialog_bottom_exit_rate, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance closes itself instead of rebuilding, so arguments are not read and
        // no state is restored.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
            return;
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Missing keys read as false, so a dialog without arguments opens unrated and shows no
            // fullscreen ad on exit.
            rated = arguments.getBoolean("is_rated");
            showAd = arguments.getBoolean("show");
        }

        // Called in onCreate because a DialogFragment style must be set before its dialog is
        // created.
        setStyle(STYLE_NORMAL, R.style.Promotion_Dialog_Bottom_Exit);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FrameLayout layoutContent = view.findViewById(R.id.layout_content);
        exitLayout = view.findViewById(R.id.layout_exit);
        rateGroup = view.findViewById(R.id.group_rate);
        Group groupStar = view.findViewById(R.id.group_star);
        starSwitcher = view.findViewById(R.id.is_star);
        AppCompatImageView one = view.findViewById(R.id.iv_1_star);
        AppCompatImageView two = view.findViewById(R.id.iv_2_star);
        AppCompatImageView three = view.findViewById(R.id.iv_3_star);
        AppCompatImageView four = view.findViewById(R.id.iv_4_star);
        AppCompatImageView five = view.findViewById(R.id.iv_5_star);

        animationView = view.findViewById(R.id.animation_view);

        giftLayout = view.findViewById(R.id.layout_gift);
        AppCompatTextView tv_title = view.findViewById(R.id.tv_title);
        AppCompatTextView tv_description = view.findViewById(R.id.tv_description);
        AppCompatImageView iv_icon = view.findViewById(R.id.iv_icon);
        Button btn_install = view.findViewById(R.id.btn_install);
        rateButton = view.findViewById(R.id.btn_rate);
        Button btn_exit = view.findViewById(R.id.btn_exit);

        ratedGiftLayout = view.findViewById(R.id.layout_rated_gift);
        RecyclerView recyclerView = view.findViewById(R.id.rv_gift);
        // Saved so that onConfigurationChanged can tell a rotation apart from other configuration
        // changes.
        orientation = getResources().getConfiguration().orientation;
        // This stored flag is separate from the rated field: it gates the banner and the gift
        // card, while rated picks the screen state.
        boolean isRated = AppUtils.isRated(requireContext());
        final Application application = requireActivity().getApplication();
        // The banner is used only when ads are not removed and the app is not yet rated; an
        // already built exit banner is attached at once, otherwise one is loaded.
        if (!AppUtils.isAdsRemoved(requireContext())) {
            if (!isRated) {
                FrameLayout layoutBanner = AdsHelper.getInstance(application).getExitBannerLayout();
                if (layoutBanner == null) {
                    // Stays empty when the application is not an AbstractApplication, and is then
                    // passed to the loader as is.
                    String adName = "";
                    if (application instanceof AbstractApplication) {
                        adName = ((AbstractApplication) application).getBannerAdName();
                    }
                    AdsHelper.getInstance(application).loadExitBanner(requireActivity(), adName, new BannerAdLoadCallback() {
                        @Override
                        public void onAdLoaded(adtype.LoadedAd maxAd) {
                            // Posted to the main looper so the view changes run on the UI thread
                            // whatever thread delivers the callback.
                            new Handler(Looper.getMainLooper()).post(() -> attachWhenLoaded(application));
                        }

                        @Override
                        public void onAdFailedToLoad(String errorMessage) {
                            // On failure the helper's exit banner is released, so no half-loaded
                            // layout is attached later.
                            AdsHelper.getInstance(application).releaseExitBanner();
                        }

                        @Override
                        public void onAdClicked() {
                            BannerAdLoadCallbackDefaults.onAdClicked(this);
                        }

                        @Override
                        public boolean isReloadEnabled() {
                            return BannerAdLoadCallbackDefaults.isReloadEnabled(this);
                        }

                        /**
                         * 广告加载成功
                         */
                        private void attachWhenLoaded(Application application) {
                            // Looks the layout up again, since it may have been released between
                            // the load and the posted run.
                            FrameLayout layoutBanner = AdsHelper.getInstance(application).getExitBannerLayout();
                            if (layoutBanner != null) {
                                attachAdLayout(application);
                            }
                        }
                    });
                } else {
                    attachAdLayout(application);
                }
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        gifts = AppUtils.getGiftList();
        // The factory must be set before the first setImageResource, because the switcher builds
        // its image views from it.
        starSwitcher.setFactory(this::createStarView);
        starSwitcher.setImageResource(R.drawable.ic_rating_5_star);
        // Animations are set after the first image, so the initial five-star picture appears
        // without a transition.
        starSwitcher.setInAnimation(requireContext(), R.anim.anim_exit_dialog_enter_switch_image);
        starSwitcher.setOutAnimation(requireContext(), R.anim.anim_exit_dialog_exit_switch_image);

        if (rated) {
            showRatedState();
        } else {
            rateGroup.setVisibility(View.VISIBLE);
            ratedGiftLayout.setVisibility(View.GONE);
            // In right-to-left layouts the hint animation is mirrored horizontally.
            if (net.fenvaro.android.xmlparser.utils.DeviceUtils.isRtl(requireContext())) {
                animationView.setScaleX(-1);
            }

            // The gift card is hidden when the stored rating flag is set or there are no gifts.
            giftLayout.setVisibility(isRated || gifts == null || gifts.isEmpty() ? View.GONE : View.VISIBLE);

            starViews = new ArrayList<>(Arrays.asList(one, two, three, four, five));
            starImages = new SparseIntArray();
            starImages.put(0, R.drawable.ic_rating_1_star);
            starImages.put(1, R.drawable.ic_rating_2_star);
            starImages.put(2, R.drawable.ic_rating_3_star);
            starImages.put(3, R.drawable.ic_rating_4_star);
            starImages.put(4, R.drawable.ic_rating_5_star);

            if (gifts != null && !gifts.isEmpty()) {
                // Only the first gift feeds the card; the full list goes to the grid below.
                gift = gifts.get(0);
                net.fenvaro.android.xmlparser.gift.GiftConfig.setTitle(tv_title, GiftConfig.getTitleConfig(requireContext()), gift.getTitle(), gift.getTitle());
                net.fenvaro.android.xmlparser.gift.GiftConfig.setDescription(tv_description, GiftConfig.getDescriptionConfig(requireContext()), gift.getDescription(), gift.getShortDescription());
                // A bitmap returned at once is shown immediately; the callback sets the icon later
                // only if it delivers a non-null bitmap.
                Bitmap iconBitmap = new AdLoader().loadIcon(AppUtils.iconCachePath, gift, (url, bitmap) -> setIconBitmap(iv_icon, url, bitmap));
                if (iconBitmap != null) {
                    iv_icon.setImageBitmap(iconBitmap);
                }
            }

            // When the hint animation finishes it hides itself and reveals the static star row in
            // its place.
            animationView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animationView.setVisibility(View.INVISIBLE);
                    groupStar.setVisibility(View.VISIBLE);
                }
            });

            // Star, gift-card and install listeners are set only in the unrated state, which is
            // the only state that shows those controls.
            for (View star : starViews) {
                star.setOnClickListener(this);
            }
            giftLayout.setOnClickListener(this);
            btn_install.setOnClickListener(this);
        }

        recyclerView.setHasFixedSize(true);
        // A four-column grid with vertical scrolling turned off.
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 4, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        net.fenvaro.android.xmlparser.gift.GiftRateAdapter giftRateAdapter = new net.fenvaro.android.xmlparser.gift.GiftRateAdapter(requireContext(), gifts,
                R.layout.item_exit_fullscreen_gift, 8, false);
        recyclerView.setAdapter(giftRateAdapter);
        // Tapping a grid item opens that gift's store page, the same as the card.
        giftRateAdapter.setOnGiftRateItemOnClickListener(this::downloadGift);

        layoutContent.setOnClickListener(this);
        // onClick has no branch for this layout's id, so a tap on it does nothing, while a tap on
        // layoutContent dismisses.
        exitLayout.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        btn_exit.setOnClickListener(this);

        // The action is scoped to this package. Any broadcast of the app with it closes the
        // dialog.
        final String dismissAction = requireContext().getPackageName() + ".DISMISS_RATE";
        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), dismissAction)) {
                    dismissAllowingStateLoss();
                }
            }
        };
        IntentFilter dismissFilter = new IntentFilter();
        dismissFilter.addAction(dismissAction);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(requireContext(), dismissReceiver, dismissFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is null when onViewCreated never ran, for example after the early dismissal
        // in onCreate.
        if (dismissReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }
        if (exitLayout != null) {
            // Clears the exit layout's children, including any attached banner, so that layout no
            // longer holds the banner view.
            exitLayout.removeAllViews();
        }
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation change closes the dialog rather than laying it out again; a recreated
        // instance closes in onCreate instead.
        if (newConfig.orientation != orientation) {
            dismissAllowingStateLoss();
        }
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_1_star || id == R.id.iv_2_star || id == R.id.iv_3_star
                || id == R.id.iv_4_star || id == R.id.iv_5_star) {
            // Choosing a star enables the rate button and stops the hint animation if it is still
            // playing.
            rateButton.setEnabled(true);
            if (animationView.isAnimating()) {
                animationView.setVisibility(View.INVISIBLE);
                animationView.cancelAnimation();
            }
            int position = starViews.indexOf(v);
            for (int i = 0; i < starViews.size(); i++) {
                // Selects every star up to the tapped one; tapping the third star gives position
                // 2, selects stars 0 to 2, shows the three-star image and stores 2 as the button
                // tag.
                starViews.get(i).setSelected(i <= position);
            }
            starSwitcher.setImageResource(starImages.get(position));
            rateButton.setTag(position);
        } else if (id == R.id.layout_gift || id == R.id.btn_install) {
            if (gift != null) {
                downloadGift(gift);
            }
        } else if (id == R.id.btn_rate) {
            if (!rated) {
                // With no star chosen the tag is null, so nothing is recorded, but the dialog
                // still moves on below.
                if (rateButton.getTag() != null) {
                    int position = (int) rateButton.getTag();
                    // Positions 0 to 3 (one to four stars) record the rating with a toast;
                    // position 4 (five stars) also opens the store rating page. Both write
                    // "APP_RATE" as true.
                    if (position < starViews.size() - 1) {
                        rated = true;
                        Toast.makeText(requireContext(), R.string.rate_submitted, Toast.LENGTH_SHORT).show();
                        preferences.edit().putBoolean("APP_RATE", true).apply();
                    } else if (position == starViews.size() - 1) {
                        AppUtils.setOpenedExternally(true);
                        rated = true;
                        StoreUtils.openRatePage(requireActivity());
                        Toast.makeText(requireContext(), R.string.fenvaro_rate_feedback_message, Toast.LENGTH_SHORT).show();
                        preferences.edit().putBoolean("APP_RATE", true).apply();
                    }
                }
                // With no gifts, or once the app counts as rated, the dialog closes and the
                // activity finishes; otherwise the rated state with the gift grid is shown.
                if (gifts == null || gifts.isEmpty() || AppUtils.isRated(requireContext())) {
                    dismissAllowingStateLoss();
                    requireActivity().finish();
                } else {
                    showRatedState();
                }
            } else {
                // Once rated, the button reads "cancel" and only closes the dialog.
                dismissAllowingStateLoss();
            }
        } else if (id == R.id.layout_content) {
            dismissAllowingStateLoss();
        } else if (id == R.id.btn_exit) {
            // The dialog closes first; the activity finishes unless a fullscreen ad is shown, and
            // whether one was shown is stored in AppUtils.
            dismissAllowingStateLoss();
            AdsHelper mAdsHelper = AdsHelper.getInstance(requireActivity().getApplication());
            if (showAd && mAdsHelper.isFullscreenAdLoaded()) {
                boolean isShowFullscreenAd = mAdsHelper.showFullscreenAd(requireActivity());
                AppUtils.setFullscreenAdShown(isShowFullscreenAd);
                if (!isShowFullscreenAd) {
                    requireActivity().finish();
                }
            } else {
                requireActivity().finish();
            }
        }
    }

    private void downloadGift(AdGift gift) {
        // Marked as opened externally before the store opens.
        AppUtils.setOpenedExternally(true);
        // Adds a URL-encoded referrer whose source part includes AppUtils.getReferrerTag().
        AppUtils.openStore(requireActivity(), gift.getPackageName(),
                "&referrer=utm_source%3Dcoocent_exit_bottom_ad_" + AppUtils.getReferrerTag() + "%26utm_medium%3Dclick_download");

    }

    private static void setIconBitmap(AppCompatImageView view, String url, Bitmap bitmap) {
        // A null bitmap leaves the current icon in place.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    private View createStarView() {
        AppCompatImageView ivStar = new AppCompatImageView(requireContext());
        // Each switcher image fills the switcher, so incoming and outgoing stars overlap exactly
        // during the transition.
        ivStar.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return ivStar;
    }

    /**
     * 显示Rated状态
     */
    private void showRatedState() {
        // INVISIBLE keeps the rating controls' space, so the layout keeps its size while the rated
        // gift grid appears.
        giftLayout.setVisibility(View.INVISIBLE);
        rateGroup.setVisibility(View.INVISIBLE);
        ratedGiftLayout.setVisibility(View.VISIBLE);
        // The rate button is restyled as a cancel button, and its enabled state is reset because
        // it may still be disabled.
        rateButton.setBackground(ContextCompat.getDrawable(requireContext(),
                R.drawable.drawable_bg_exit_activity_exit_btn));
        rateButton.setTextColor(ContextCompat.getColor(requireContext(),
                R.color.promotion_exit_dialog_text_color_secondary));
        rateButton.setText(android.R.string.cancel);
        rateButton.setContentDescription(getString(android.R.string.cancel));
        rateButton.setEnabled(true);
    }

    private void attachAdLayout(Application application) {
        // A null context means the fragment is detached, which can happen when the posted load
        // callback runs after the dialog has closed.
        if (getContext() == null) {
            return;
        }
        FrameLayout adLayout = AdsHelper.getInstance(application).getExitBannerLayout();
        // An empty layout has no ad to show, so nothing is attached.
        if (adLayout == null || adLayout.getChildCount() == 0) {
            return;
        }
        // A view can have only one parent, so the shared banner is detached from its previous
        // parent before addView, which would otherwise throw.
        if (adLayout.getParent() != null) {
            ((ViewGroup) adLayout.getParent()).removeView(adLayout);
        }

        // width 0 = match constraints, height -2 = wrap content, anchored above the rate layout
        ConstraintLayout.LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(0, -2);
        // Places the banner above the rate layout and stretches it between the parent's start and
        // end edges.
        layoutParams.bottomToTop = R.id.layout_rate;
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        exitLayout.addView(adLayout, layoutParams);
        // Once a banner is attached, the exit layout takes the dialog background color.
        exitLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                R.color.promotion_exit_dialog_background_color));
    }
}
