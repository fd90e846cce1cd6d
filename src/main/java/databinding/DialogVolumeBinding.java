/*
 * Wraps a dialog_volume view tree so callers reach its views through fields instead of repeated
 * lookups. Either inflate or bind produces an instance, and the constructor resolves the seek bar,
 * the value text and the two step buttons once. setClickListener then hands a single listener to
 * four clickable views, two of which (volume_close and volume_confirm) have no field. The
 * lifecycle owner is only stored for callers to read back, and nothing in the binding observes it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout dialog_volume (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class DialogVolumeBinding {
    private final View root;
    public final android.widget.SeekBar volumeSeekbar;
    public final android.widget.TextView volumeValue;
    public final android.widget.TextView volumeDecline;
    public final android.widget.TextView volumeIncrease;
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;

    /**
     * Each lookup runs once, here. findViewById searches root and its descendants and returns null
     * for an id it cannot find, so a field stays null when the layout lacks that view.
     */
    private DialogVolumeBinding(View root) {
        this.root = root;
        volumeSeekbar = root.findViewById(R.id.volume_seekbar);
        volumeValue = root.findViewById(R.id.volume_value);
        volumeDecline = root.findViewById(R.id.volume_decline);
        volumeIncrease = root.findViewById(R.id.volume_increase);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With a null parent, the layout's root is not given layout parameters from any container.
     * With attachToParent true, the inflater adds the tree to parent and returns parent itself, so
     * getRoot then yields parent and the lookups start from there.
     */
    public static DialogVolumeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DialogVolumeBinding(inflater.inflate(R.layout.dialog_volume, parent, attachToParent));
    }

    public static DialogVolumeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogVolumeBinding bind(View root) {
        return new DialogVolumeBinding(root);
    }

    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Looks each id up again instead of reading the fields, which is how the close and confirm
     * views are reached. A null value removes the listener from all four views, and an id missing
     * from the tree throws NullPointerException.
     */
    public void setClickListener(android.view.View.OnClickListener value) {
        clickListener = value;
        root.findViewById(R.id.volume_decline).setOnClickListener(value);
        root.findViewById(R.id.volume_increase).setOnClickListener(value);
        root.findViewById(R.id.volume_close).setOnClickListener(value);
        root.findViewById(R.id.volume_confirm).setOnClickListener(value);
    }

    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner value) {
        lifecycleOwner = value;
    }
}
