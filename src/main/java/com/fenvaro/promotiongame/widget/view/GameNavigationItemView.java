/*
 * GameNavigationItemView is a navigation-bar entry to the game center that inflates a fixed layout
 * into itself. It sets no click listener, so the host calls intentToGame, which logs a
 * "game_center" event with a "from" source and opens GameListActivity. setEventFrom changes that
 * source for later events.
 */
package com.fenvaro.promotiongame.widget.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvaro.promotiongame.ui.GameListActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import net.fenvaro.promotionsdk.R;

@Keep
public class GameNavigationItemView extends FrameLayout {
    private Map<String, String> mEventMap;

    public GameNavigationItemView(@NonNull Context context) {
        this(context, null);
    }

    public GameNavigationItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameNavigationItemView(
            @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Because the layout is attached to this view, inflate returns this view, and the
        // WRAP_CONTENT params are set on GameNavigationItemView itself.
        LayoutInflater.from(context).inflate(R.layout.promotion_game_layout_game_navigation, this)
                .setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mEventMap = new HashMap<>();
        // The default source is "navigation_bar". setEventFrom replaces this value.
        mEventMap.put("from", "navigation_bar");
    }

    /**
     * The event is logged before the activity starts, using whatever "from" value the map holds at
     * the time of the call.
     */
    public void intentToGame(Context context) {
        MobclickAgent.onEvent(context, "game_center", mEventMap);
        Intent intent = new Intent(context, GameListActivity.class);
        context.startActivity(intent);
    }

    public void setEventFrom(String from) {
        // This guard matters only if the method is called before init has created the map.
        if (mEventMap == null)
            mEventMap = new HashMap<>();
        mEventMap.put("from", from);
    }
}
