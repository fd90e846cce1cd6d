/*
 * Gives tag-keyed access to floating windows over a map that each subclass supplies; each pair of
 * names is an alias for the same call.
 */
package app.floatwindow2;

import android.content.Context;

import java.util.Map;

/**
 * The floating windows by tag, as the overlay managers call them (with()/builder() to make one,
 * get()/getFloatWindow() to reach it, destroy()/removeFloatWindow() to take it away).
 */
public abstract class FloatWindowRegistry {
    public abstract Map<String, FloatView> windows();

    public FloatWindowBuilder with(Context context) {
        return new FloatWindowBuilder(context);
    }

    public FloatWindowBuilder builder(Context context) {
        return new FloatWindowBuilder(context);
    }

    public FloatView get(String tag) {
        return windows().get(tag);
    }

    public FloatView getFloatWindow(String tag) {
        return windows().get(tag);
    }

    /**
     * An unknown tag reads as not showing.
     */
    public boolean isShowing(String tag) {
        FloatView view = windows().get(tag);
        return view != null && view.isShowing();
    }

    public void destroy(String tag) {
        FloatView view = windows().get(tag);
        // An unknown tag does nothing; remove also takes the window out of FloatWindowManager2's
        // map.
        if (view != null) view.remove(false);
    }

    public void removeFloatWindow(String tag) {
        destroy(tag);
    }
}
