/*
 * Collects a floating window's settings in public fields that FloatView reads directly. build then
 * wraps them in a FloatView and stores it in the FloatWindowManager2 map under the tag. Setters
 * return the builder for chaining, and setListener and setPopupListener set the same field.
 */
package app.floatwindow2;

import android.content.Context;
import android.view.View;

import listener.PopupListener;

/**
 * How a floating window is made: tag, view, size, place and behaviour. build() registers the
 * window under its tag; FloatWindowManager2.get(tag).show() puts it on screen.
 */
public class FloatWindowBuilder {
    final Context context;
    public String tag = "default";
    public View view;
    /**
     * -2 is WRAP_CONTENT for both window width and height.
     */
    public int width = -2;
    public int height = -2;
    public int x;
    public int y;
    /**
     * 0 leaves FloatView to use top-start.
     */
    public int gravity;
    public boolean desktopShow;
    public boolean draggable = true;
    public boolean touchable = true;
    public boolean outsideTouchable;
    public boolean needShow = true;
    /**
     * A nonzero value enables the drag-to-remove zone at the bottom of the screen.
     */
    public int removeIcon;
    public int icon;
    /**
     * Milliseconds before the window tucks into the edge; 0 disables the tuck.
     */
    public long hideDelay;
    /** 1: after a drag the window snaps to the nearer side edge. */
    public int moveType;
    /** How much of the window stays visible once it hides into the edge. */
    public float hideRatio = 1f;
    public int animType;
    public PopupListener listener;

    /**
     * Package-private, so builders come from the registry's with or builder.
     */
    FloatWindowBuilder(Context context) {
        this.context = context;
    }

    public FloatWindowBuilder setTag(String tag) { this.tag = tag; return this; }
    public FloatWindowBuilder setView(View view) { this.view = view; return this; }
    public FloatWindowBuilder setWidth(int width) { this.width = width; return this; }
    public FloatWindowBuilder setHeight(int height) { this.height = height; return this; }
    public FloatWindowBuilder setX(int x) { this.x = x; return this; }
    public FloatWindowBuilder setY(int y) { this.y = y; return this; }
    public FloatWindowBuilder setGravity(int gravity) { this.gravity = gravity; return this; }
    public FloatWindowBuilder setDesktopShow(boolean show) { this.desktopShow = show; return this; }
    public FloatWindowBuilder setDraggable(boolean draggable) { this.draggable = draggable; return this; }
    public FloatWindowBuilder setTouchable(boolean touchable) { this.touchable = touchable; return this; }
    public FloatWindowBuilder setOutsideTouchable(boolean outside) { this.outsideTouchable = outside; return this; }
    public FloatWindowBuilder setRemoveIcon(int removeIcon) { this.removeIcon = removeIcon; return this; }
    public FloatWindowBuilder setIcon(int icon) { this.icon = icon; return this; }
    public FloatWindowBuilder setHideDelay(long hideDelay) { this.hideDelay = hideDelay; return this; }
    public FloatWindowBuilder setAnimType(int animType) { this.animType = animType; return this; }
    public FloatWindowBuilder setListener(PopupListener listener) { this.listener = listener; return this; }
    public FloatWindowBuilder setPopupListener(PopupListener listener) { this.listener = listener; return this; }

    public FloatWindowBuilder setMoveType(int moveType, float hideRatio) {
        this.moveType = moveType;
        this.hideRatio = hideRatio;
        return this;
    }

    /** Registers the window (replacing one with the same tag); it shows on show(). */
    public void build() {
        // The new window is stored before the old one is removed, so the old one's remove(tag,
        // this) no longer matches and leaves the new entry in place; force takes its view off at
        // once.
        FloatView old = FloatWindowManager2.INSTANCE.getFloatViews().put(tag, new FloatView(this));
        if (old != null) old.remove(true);
        // onCreate fires even though nothing is on screen until show is called.
        if (listener != null) listener.onCreate();
    }
}
