/*
 * GameActionView is a compact game-center entry view. It inflates a fixed layout into itself and
 * loads an animated icon with Glide. A click logs a "game_center" analytics event tagged with a
 * "from" source, then opens GameListActivity. Its visibility and clickability are set once, from
 * the first value seen on the "fenvaro_game_visible" LiveDataBus channel.
 */
package com.fenvaro.promotiongame.widget.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;

import com.fenvaro.promotiongame.ui.GameListActivity;
import com.umeng.analytics.MobclickAgent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.util.HashMap;
import java.util.Map;

import net.fenvaro.android.xmlparser.utils.livedata.bus.LiveDataBus;
import net.fenvaro.promotionsdk.R;

@Keep
public class GameActionView extends FrameLayout {
    private Map<String, String> mEventMap;

    public GameActionView(@NonNull Context context) {
        this(context, null);
    }

    public GameActionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings(value = "unchecked")
    public GameActionView(
            @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        // When inflate is given a root to attach to, it returns that root, so rootView is this
        // view itself. The click listener and layout params below therefore apply to
        // GameActionView.
        View rootView = LayoutInflater.from(context).
                inflate(R.layout.promotion_game_layout_game_action_view, this);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ConstraintLayout gameLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_game);
        AppCompatImageView ivGame = (AppCompatImageView) rootView.findViewById(R.id.iv_game);
        // load(Integer) keys the resource with the app version and night mode.
        Glide.with(getContext()).asDrawable()
                .load(R.drawable.promotion_game_ic_game_center_animation)
                .into(new ImageViewTarget<Drawable>(ivGame) {
                    @Override
                    protected void setResource(Drawable resource) {
                        ivGame.setImageDrawable(resource);
                    }
                });
        // The default source is "action_bar". setEventFrom overwrites the same key before later
        // clicks.
        mEventMap = new HashMap<>();
        mEventMap.put("from", "action_bar");
        // Each click sends the current map contents, so a setEventFrom call made after
        // construction is reflected in the next event.
        rootView.setOnClickListener(v -> {
            MobclickAgent.onEvent(context, "game_center", mEventMap);
            context.startActivity(new Intent(context, GameListActivity.class));
        });

        // Only the first value delivered is applied, because the observer removes itself after it
        // runs. A null value changes nothing but still ends the subscription.
        Observer<Boolean> observer = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean visible) {
                if (visible != null) {
                    rootView.setEnabled(visible);
                    // When hidden, the view is also disabled, so the outer click listener stops
                    // starting the activity.
                    gameLayout.setVisibility(visible ? VISIBLE : GONE);
                }
                LiveDataBus.get("fenvaro_game_visible").removeObserver(this);
            }
        };
        LiveDataBus.get("fenvaro_game_visible").observeStickyForever(observer);
    }

    /**
     * The null check covers calls that arrive before init has created the map.
     */
    public void setEventFrom(String from) {
        if (mEventMap == null)
            mEventMap = new HashMap<>();
        mEventMap.put("from", from);
    }
}
