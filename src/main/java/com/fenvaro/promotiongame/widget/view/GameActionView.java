package com.fenvaro.promotiongame.widget.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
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

import j.b.a.e;
import j.b.a.j.a.b.j_2;
import j.b.a.j.a.b.m_2;
import j.b.a.k.i_2;
import j.b.a.p.d;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fenvaro.android.xmlparser.utils.livedata.bus.LiveDataBus;
import net.fenvaro.promotionsdk.R;

/**
 * Game center entry for an action bar: an image button that logs an event and opens
 * GameListActivity.
 */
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
        // Inflating with a parent returns the parent, so rootView is this view and the layout
        // params, click listener and enabled state apply to the whole view.
        View rootView = LayoutInflater.from(context).
                inflate(R.layout.promotion_game_layout_game_action_view, this);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ConstraintLayout gameLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_game);
        AppCompatImageView ivGame = (AppCompatImageView) rootView.findViewById(R.id.iv_game);
        e requestBuilder = j.b.a.b.e(getContext()).i();
        requestBuilder.J = Integer.valueOf(R.drawable.promotion_game_ic_game_center_animation);
        requestBuilder.M = true;
        // Resource signature built from the app version and the night mode
        Context appContext = requestBuilder.A;
        String packageName = appContext.getPackageName();
        i_2 versionKey = j.b.a.p.b.a.get(packageName);
        if (versionKey == null) {
            PackageInfo packageInfo;
            try {
                packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e("AppVersionSignature", "Cannot resolve info for" + appContext.getPackageName(), ex);
                packageInfo = null;
            }
            // Falls back to a random UUID when the package info can't be read, so the key then
            // matches nothing cached earlier.
            String version = packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
            d newKey = new d(version);
            // If another caller stored a key for this package first, putIfAbsent returns that one
            // and it is kept, giving one shared key per package.
            versionKey = j.b.a.p.b.a.putIfAbsent(packageName, newKey);
            if (versionKey == null) {
                versionKey = newKey;
            }
        }
        // uiMode & 0x30 keeps only the night-mode bits, so switching between day and night yields
        // a different signature.
        int nightMode = appContext.getResources().getConfiguration().uiMode & 0x30;
        ((e) requestBuilder.a(j.b.a.o.e.u(new j.b.a.p.a(nightMode, versionKey)))
                .r(j_2.class, new m_2(new j.b.a.k.r.c.j_2()), false))
                .v(new j.b.a.o.g.e(ivGame) {
                    @Override
                    public void i(Object resource) {
                        ivGame.setImageDrawable((Drawable) resource);
                    }
                });
        mEventMap = new HashMap<>();
        mEventMap.put("from", "action_bar");
        // Clicks log "game_center" with the current "from" value, then start GameListActivity.
        rootView.setOnClickListener(v -> {
            MobclickAgent.onEvent(context, "game_center", mEventMap);
            context.startActivity(new Intent(context, GameListActivity.class));
        });

        // Runs at most once: it unregisters on its first call, even when the value is null, so
        // later visibility changes are ignored.
        Observer<Boolean> observer = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean visible) {
                if (visible != null) {
                    rootView.setEnabled(visible);
                    gameLayout.setVisibility(visible ? VISIBLE : GONE);
                }
                LiveDataBus.get("fenvaro_game_visible").removeObserver(this);
            }
        };
        LiveDataBus.get("fenvaro_game_visible").observeStickyForever(observer);
    }

    /**
     * Replaces the "from" value sent with later clicks.
     */
    public void setEventFrom(String from) {
        if (mEventMap == null)
            mEventMap = new HashMap<>();
        mEventMap.put("from", from);
    }
}
