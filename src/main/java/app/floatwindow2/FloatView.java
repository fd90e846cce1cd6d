/*
 * Places one view in a TYPE_APPLICATION_OVERLAY window and moves it through show, hide and remove
 * while tracking whether it is attached and visible. A main-thread Handler runs the edge tuck
 * after each show or released touch. DragListener turns raw touch deltas into updatePosition
 * calls, which relayout the window and notify the listener. remove drops the window from the
 * shared FloatWindowManager2 map only while the map still points to this instance. Layout changes
 * reach the screen only after show has attached the view.
 */
package app.floatwindow2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * One floating window on the WindowManager overlay layer: dragged by touch, snapped to the nearer
 * side (move type 1), tucked into the edge after the hide delay, and removed when dropped on the
 * bottom remove zone of a window that has a remove icon.
 */
public class FloatView {
    public final FloatWindowBuilder config;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * added tracks whether the WindowManager holds the view, and showing tracks whether it is
     * visible; a hidden window stays attached.
     */
    private boolean added;
    private boolean showing;
    private boolean movable = true;
    /**
     * One Runnable instance is kept so that removeCallbacks can cancel a pending tuck.
     */
    private final Runnable hideIntoEdge = this::tuckIntoEdge;

    FloatView(FloatWindowBuilder config) {
        this.config = config;
        Context context = config.context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | (config.touchable ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                | (config.outsideTouchable ? WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH : 0);
        // A gravity of 0 means none was set and falls back to top-start.
        params.gravity = config.gravity != 0 ? config.gravity : Gravity.TOP | Gravity.START;
        params.width = config.width;
        params.height = config.height;
        params.x = config.x;
        params.y = config.y;
        if (config.view != null && config.draggable) config.view.setOnTouchListener(new DragListener());
    }

    public View getView() {
        return config.view;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        if (config.view == null) return;
        // addView runs only once; later calls just make the view visible again.
        if (!added) {
            windowManager.addView(config.view, params);
            added = true;
        }
        config.view.setVisibility(View.VISIBLE);
        showing = true;
        if (config.listener != null) config.listener.onShow();
        scheduleHide();
    }

    public void hide() {
        if (config.view != null) config.view.setVisibility(View.INVISIBLE);
        showing = false;
        if (config.listener != null) config.listener.onHide();
    }

    public void setVisibility(int visibility, boolean needShow) {
        config.needShow = needShow;
        if (visibility == View.VISIBLE) show(); else hide();
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void updateSize(int width, int height) {
        params.width = width;
        params.height = height;
        relayout();
        if (config.listener != null) config.listener.onSizeChanged(width, height);
    }

    /** Turns the window's content to the display rotation (0, 90, 180 or 270 degrees, or a Surface.ROTATION_* index). */
    public void updateRotation(int rotation) {
        if (config.view == null) return;
        // Values 0 to 3 are taken as rotation indices and multiplied by 90, so 1 gives 90°; larger
        // values are used as degrees.
        float degrees = rotation <= 3 ? rotation * 90f : rotation;
        config.view.setRotation(degrees);
        relayout();
    }

    public void updatePosition(int x, int y) {
        params.x = x;
        params.y = y;
        relayout();
        if (config.listener != null) config.listener.onPositionChanged(x, y);
    }

    public int getX() {
        return params.x;
    }

    public int getY() {
        return params.y;
    }

    public void dismiss() {
        remove(false);
    }

    /** Takes the window off the screen and out of the registry. */
    public void remove(boolean force) {
        handler.removeCallbacks(hideIntoEdge);
        if (added && config.view != null) {
            if (force) windowManager.removeViewImmediate(config.view);
            else windowManager.removeView(config.view);
        }
        added = false;
        showing = false;
        // The two-argument remove leaves the entry alone when the tag already maps to a newer
        // window, as after build has replaced this one.
        FloatWindowManager2.INSTANCE.getFloatViews().remove(config.tag, this);
        if (config.listener != null) {
            config.listener.onDismiss();
            config.listener.onDestroy();
        }
    }

    private void relayout() {
        // Before show has attached the view there is nothing to update; the new params take effect
        // at the first addView.
        if (added && config.view != null) windowManager.updateViewLayout(config.view, params);
    }

    private void scheduleHide() {
        handler.removeCallbacks(hideIntoEdge);
        // A hideDelay of 0 or less never tucks; cancelling first keeps at most one tuck pending.
        if (config.hideDelay > 0) handler.postDelayed(hideIntoEdge, config.hideDelay);
    }

    private void tuckIntoEdge() {
        if (config.view == null || !showing) return;
        int width = config.view.getWidth();
        int screenWidth = config.context.getResources().getDisplayMetrics().widthPixels;
        // Shifts the view sideways by the share that is not kept visible: width 200 with hideRatio
        // 0.3 moves it 140 px toward the nearer side, and the default ratio of 1 moves nothing.
        float hidden = width * (1f - config.hideRatio);
        config.view.setTranslationX(params.x + width / 2 < screenWidth / 2 ? -hidden : hidden);
    }

    private class DragListener implements View.OnTouchListener {
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!movable) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch cancels the pending tuck and pulls the view back from the edge;
                    // returning false leaves the down event to the view's own touch handling.
                    handler.removeCallbacks(hideIntoEdge);
                    v.setTranslationX(0f);
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    dragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (event.getRawX() - downX);
                    int dy = (int) (event.getRawY() - downY);
                    // A drag starts once the summed travel passes 10 px, e.g. dx 6 plus dy 5;
                    // smaller jitter stays a tap.
                    if (!dragging && Math.abs(dx) + Math.abs(dy) > 10) {
                        dragging = true;
                        if (config.listener != null) config.listener.onDragStart(startX, startY);
                    }
                    if (dragging) updatePosition(startX + dx, startY + dy);
                    return dragging;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A tap is not consumed and only restarts the tuck timer.
                    if (!dragging) {
                        scheduleHide();
                        return false;
                    }
                    if (config.listener != null) config.listener.onDragEnd(params.x, params.y);
                    int screenHeight = config.context.getResources().getDisplayMetrics().heightPixels;
                    // The remove zone is the bottom sixth of the screen by raw y, e.g. below 1600
                    // on a 1920 px display, and exists only when a remove icon is set.
                    if (config.removeIcon != 0 && event.getRawY() > screenHeight * 5 / 6) {
                        if (config.listener != null) config.listener.onRemove();
                        remove(false);
                        return true;
                    }
                    if (config.moveType == 1) snapToEdge(v);
                    scheduleHide();
                    return true;
            }
            return false;
        }

        private void snapToEdge(View v) {
            if (config.listener != null) config.listener.onMoveAnimStart();
            int screenWidth = config.context.getResources().getDisplayMetrics().widthPixels;
            // A center left of the screen midline goes to x 0, otherwise to the right edge: on a
            // 1080 px screen a 200 px view at x 500 has center 600 and moves to 880.
            updatePosition(params.x + v.getWidth() / 2 < screenWidth / 2 ? 0 : screenWidth - v.getWidth(), params.y);
            // The move happens at once, so the anim start and end callbacks fire back to back.
            if (config.listener != null) config.listener.onMoveAnimEnd();
        }
    }
}
