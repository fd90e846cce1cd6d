/*
 * Material card that repeats clicks while it is long-pressed. A long click clears touchReleased
 * and posts a message to a main-looper handler, which calls performClick and reposts itself every
 * delayMillis. A touch up or cancel sets touchReleased, so the next handler message ends the loop.
 */
package com.fenvaro.ui.cast.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.card.MaterialCardView;

public class LongClickMaterialCardView extends MaterialCardView {

    /**
     * Gap between repeated clicks in milliseconds, 100 by default. A new value takes effect from
     * the next repost.
     */
    private long delayMillis = 100;
    private boolean touchReleased = true;

    // Repeats the click while the long press is held
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The loop stops once the touch has ended or the view is disabled, because no further
            // message is posted.
            if (!touchReleased && isEnabled()) {
                performClick();
                handler.sendEmptyMessageDelayed(0, delayMillis);
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        setOnLongClickListener(this::handleLongClick);
        setOnTouchListener(this::handleTouch);
    }

    private boolean handleLongClick(View v) {
        touchReleased = false;
        handler.sendEmptyMessage(0);
        return false;
    }

    private boolean handleTouch(View v, MotionEvent event) {
        // ACTION_UP or ACTION_CANCEL ends the repeat by setting touchReleased.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touchReleased = true;
        }
        // Returning false lets the view's own touch handling run, and that handling is what
        // detects the long press.
        return false;
    }

    public LongClickMaterialCardView(Context context) {
        this(context, null);
    }

    public LongClickMaterialCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LongClickMaterialCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListeners();
    }

    public boolean isTouchReleased() {
        return touchReleased;
    }

    public void setDelayMillis(long milliSeconds) {
        this.delayMillis = milliSeconds;
    }
}
