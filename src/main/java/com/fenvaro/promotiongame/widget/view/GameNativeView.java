/*
 * GameNativeView shows an ad image for one randomly chosen game from a list supplied by the host.
 * Its layout is mini, normal or large. The host fills the list with setRandomGames, then calls
 * randomDrawable to choose an index and load that game's adUrl. intentToGameDetail opens
 * GameListActivity with the chosen game's id and logs three analytics events, while
 * intentToGameList opens the list plainly. Visibility comes once from the first value on the
 * "fenvaro_game_visible" bus channel.
 */
package com.fenvaro.promotiongame.widget.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.Observer;

import com.fenvaro.promotiongame.ui.GameListActivity;
import com.fenvaro.promotiongame.vo.Game;
import com.umeng.analytics.MobclickAgent;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fenvaro.android.xmlparser.utils.livedata.bus.LiveDataBus;
import net.fenvaro.promotionsdk.R;

@Keep
public class GameNativeView extends FrameLayout {
    /**
     * These are the values of the size styleable attribute. init maps any value other than MINI or
     * NORMAL to the large layout.
     */
    public static final int SIZE_MINI = 102;
    public static final int SIZE_NORMAL = 101;
    public static final int SIZE_LARGE = 100;

    private int mSize;

    private AppCompatImageView mGameBgImageView;
    private Map<String, String> mGameCenterEventMap;
    private Map<String, String> mNativeGameEventMap;
    private Map<String, String> mTopGameEventMap;

    /**
     * A private copy of the host's list. The host replaces it only through setRandomGames.
     */
    private List<Game> mGameList = new ArrayList<>();
    /**
     * Starts at 0 and changes only in randomDrawable. It can point past the end after the list is
     * replaced with a shorter one, which is why intentToGameDetail checks the bounds.
     */
    private int mRandomIndex;
    private Random mRandom = new Random(System.currentTimeMillis());


    public GameNativeView(@NonNull Context context) {
        this(context, null);
    }

    public GameNativeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameNativeView(
            @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The event maps are created before init because init ends up calling randomDrawable, and
        // the maps must exist before any event can be sent.
        mGameCenterEventMap = new HashMap<>();
        mGameCenterEventMap.put("from", "native_view");
        mNativeGameEventMap = new HashMap<>();
        mTopGameEventMap = new HashMap<>();
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.GameNativeView, defStyleAttr, 0);
        // When the attribute is absent, the view uses SIZE_LARGE.
        mSize = array.getInt(R.styleable.GameNativeView_size, SIZE_LARGE);
        array.recycle();
        init(context);
    }

    private void init(@NonNull Context context) {
        int layoutId = mSize == SIZE_MINI ? R.layout.promotion_game_layout_game_native_mini :
                mSize == SIZE_NORMAL ? R.layout.promotion_game_layout_game_native_normal :
                        R.layout.promotion_game_layout_game_native_large;
        // The layout is inflated without a root and added with MATCH_PARENT width and WRAP_CONTENT
        // height, so the XML root's own layout params are not used.
        View rootView = LayoutInflater.from(context).inflate(layoutId, null, false);
        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mGameBgImageView = (AppCompatImageView) rootView.findViewById(R.id.iv_bg_game_center);

        // During construction the list is still empty, so this returns at once. It only takes
        // effect when setSize rebuilds the view after games have been set.
        randomDrawable();

        // Like GameActionView, this applies only the first value and then unregisters. A new
        // observer is registered on every init, including each one triggered by setSize.
        Observer<Boolean> observer = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean visible) {
                if (visible != null)
                    rootView.setVisibility(visible ? VISIBLE : GONE);
                LiveDataBus.get("fenvaro_game_visible").removeObserver(this);
            }
        };
        LiveDataBus.get("fenvaro_game_visible").observeForever(observer);
    }

    private int makeRandomNumber(int totalNo) {
        // nextInt(totalNo) already returns a value from 0 to totalNo-1, so the modulo by totalNo+1
        // leaves it as is. For example, totalNo 5 gives 0 to 4. totalNo must be positive, which
        // randomDrawable ensures by checking the list size first.
        return mRandom.nextInt(totalNo) % (totalNo + 1);
    }

    public void intentToGameDetail(Context context) {
        // If there is no valid selection, the method returns before logging anything or starting
        // the activity.
        if (mGameList.isEmpty() || mRandomIndex < 0 || mRandomIndex >= mGameList.size()) {
            return;
        }
        MobclickAgent.onEvent(context, "game_center", mGameCenterEventMap);
        Intent intent = new Intent(context, GameListActivity.class);
        Game game = mGameList.get(mRandomIndex);
        intent.putExtra("com.fenvaro.promotiongame.ui.GameListActivity.GAME_ID", game.getId());
        context.startActivity(intent);

        // The two title-tagged events are logged after the activity is started. Both maps keep
        // only the last title under "game_title".
        mNativeGameEventMap.put("game_title", game.getTitle());
        mTopGameEventMap.put("game_title", game.getTitle());
        MobclickAgent.onEvent(context, "native_game", mNativeGameEventMap);
        MobclickAgent.onEvent(context, "top_games", mTopGameEventMap);
    }

    public void intentToGameList(Context context) {
        MobclickAgent.onEvent(context, "game_center", mGameCenterEventMap);
        Intent intent = new Intent(context, GameListActivity.class);
        context.startActivity(intent);
    }

    /**
     * Each call may choose the same index again. If the ad image fails to load, the load-failed
     * drawable is shown instead.
     */
    public void randomDrawable() {
        if (mGameList.size() == 0) return;
        mRandomIndex = makeRandomNumber(mGameList.size());
        Game game = mGameList.get(mRandomIndex);
        Glide.with(getContext()).asDrawable().load(game.getAdUrl())
                .error(R.drawable.promotion_drawable_game_pic_load_failed).into(mGameBgImageView);
    }

    public void setEventFrom(String from) {
        if (mGameCenterEventMap == null) {
            mGameCenterEventMap = new HashMap<>();
        }
        mGameCenterEventMap.put("from", from);
    }

    /**
     * The list is only copied. The shown image does not change until randomDrawable is called. A
     * null list is ignored and keeps the previous games.
     */
    public void setRandomGames(List<Game> gamesList) {
        if (gamesList == null) return;
        mGameList.clear();
        mGameList.addAll(gamesList);
    }

    /**
     * All child views are rebuilt for the new size. The game list and the current index are kept,
     * and the rebuilt image shows a new random pick.
     */
    public void setSize(int size) {
        this.mSize = size;
        removeAllViews();
        init(getContext());
    }
}
