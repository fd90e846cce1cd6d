/*
 * Binds the speed_dialog layout: a toolbar, a speed seek bar, a speed text, and decline and
 * increase buttons resolved once at construction. One click listener goes to the two buttons, and
 * the lifecycle owner is only stored.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout speed_dialog (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class SpeedDialogBinding {
    private final View root;
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final android.widget.SeekBar speedSeekBar;
    public final android.widget.TextView speedText;
    public final android.widget.TextView declineButton;
    public final android.widget.TextView increaseButton;
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;

    /**
     * declineButton and increaseButton are found by ids speed_decline and speed_increase, so these
     * field names differ from the ids that setClickListener uses.
     */
    private SpeedDialogBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        speedSeekBar = root.findViewById(R.id.speed_seek_bar);
        speedText = root.findViewById(R.id.speed_text);
        declineButton = root.findViewById(R.id.speed_decline);
        increaseButton = root.findViewById(R.id.speed_increase);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent true, getRoot later returns parent, since the inflater returns it.
     */
    public static SpeedDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new SpeedDialogBinding(inflater.inflate(R.layout.speed_dialog, parent, attachToParent));
    }

    public static SpeedDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SpeedDialogBinding bind(View root) {
        return new SpeedDialogBinding(root);
    }

    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * The two ids are the same views as declineButton and increaseButton, so the listener can tell
     * them apart by reference or by id. Any change to the seek bar or speedText has to happen in
     * that listener. A null value removes the listener from both.
     */
    public void setClickListener(android.view.View.OnClickListener value) {
        clickListener = value;
        root.findViewById(R.id.speed_decline).setOnClickListener(value);
        root.findViewById(R.id.speed_increase).setOnClickListener(value);
    }

    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner value) {
        lifecycleOwner = value;
    }
}
