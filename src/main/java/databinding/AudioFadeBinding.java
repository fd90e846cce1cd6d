/*
 * Gives code the fade-in and fade-out controls of the audio fade layout: two seek bars with their
 * value, min and max labels, plus decline and increase buttons for each. It can inflate the layout
 * or wrap a view already inflated. It routes one click listener to all buttons, including close
 * and confirm, and only stores a lifecycle owner for callers.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout audio_fade (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class AudioFadeBinding {
    private final View root;
    public final android.widget.TextView title;
    public final android.widget.SeekBar fadeInProgress;
    public final android.widget.SeekBar fadeOutProgress;
    public final android.widget.TextView fadeInValue;
    public final android.widget.TextView fadeOutValue;
    public final android.widget.TextView fadeInMin;
    public final android.widget.TextView fadeInMax;
    public final android.widget.TextView fadeOutMin;
    public final android.widget.TextView fadeOutMax;
    public final android.widget.TextView fadeInDecline;
    public final android.widget.TextView fadeInIncrease;
    public final android.widget.TextView fadeOutDecline;
    public final android.widget.TextView fadeOutIncrease;
    /**
     * Kept so getClickListener returns what was last set.
     */
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;

    private AudioFadeBinding(View root) {
        this.root = root;
        title = root.findViewById(R.id.title);
        fadeInProgress = root.findViewById(R.id.fade_in_progress);
        fadeOutProgress = root.findViewById(R.id.fade_out_progress);
        fadeInValue = root.findViewById(R.id.fade_in_value);
        fadeOutValue = root.findViewById(R.id.fade_out_value);
        fadeInMin = root.findViewById(R.id.fade_in_min);
        fadeInMax = root.findViewById(R.id.fade_in_max);
        fadeOutMin = root.findViewById(R.id.fade_out_min);
        fadeOutMax = root.findViewById(R.id.fade_out_max);
        fadeInDecline = root.findViewById(R.id.fade_in_decline);
        fadeInIncrease = root.findViewById(R.id.fade_in_increase);
        fadeOutDecline = root.findViewById(R.id.fade_out_decline);
        fadeOutIncrease = root.findViewById(R.id.fade_out_increase);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent true, LayoutInflater returns parent rather than the inflated view, so
     * getRoot gives parent and lookups search parent's whole tree.
     */
    public static AudioFadeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new AudioFadeBinding(inflater.inflate(R.layout.audio_fade, parent, attachToParent));
    }

    public static AudioFadeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Wraps a view already inflated from the layout; the constructor looks the fields up in it.
     */
    public static AudioFadeBinding bind(View root) {
        return new AudioFadeBinding(root);
    }

    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Looks every clickable view up by id on each call, so close and confirm, which have no
     * fields, get it too. One listener serves all six, and an id missing from the layout throws
     * NullPointerException.
     */
    public void setClickListener(android.view.View.OnClickListener value) {
        clickListener = value;
        root.findViewById(R.id.fade_in_decline).setOnClickListener(value);
        root.findViewById(R.id.fade_in_increase).setOnClickListener(value);
        root.findViewById(R.id.fade_out_decline).setOnClickListener(value);
        root.findViewById(R.id.fade_out_increase).setOnClickListener(value);
        root.findViewById(R.id.fade_close).setOnClickListener(value);
        root.findViewById(R.id.fade_confirm).setOnClickListener(value);
    }

    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    /**
     * Stored only; this class never reads it itself.
     */
    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner value) {
        lifecycleOwner = value;
    }
}
