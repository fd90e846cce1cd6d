/*
 * Exposes the toolbar and ratio list of ratio_dialog through fields resolved once at construction.
 * It keeps a click listener and a lifecycle owner that are only stored for callers to read back.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout ratio_dialog (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class RatioDialogBinding {
    private final View root;
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final androidx.recyclerview.widget.RecyclerView ratioList;
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;

    /**
     * Two lookups; an id missing from root leaves its field null.
     */
    private RatioDialogBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        ratioList = root.findViewById(R.id.ratio_list);
    }

    public View getRoot() {
        return root;
    }

    /**
     * A true attachToParent makes the inflater return parent, which then serves as root.
     */
    public static RatioDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new RatioDialogBinding(inflater.inflate(R.layout.ratio_dialog, parent, attachToParent));
    }

    public static RatioDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static RatioDialogBinding bind(View root) {
        return new RatioDialogBinding(root);
    }

    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Attaches the listener to no view; it takes effect only where other code reads it with
     * getClickListener.
     */
    public void setClickListener(android.view.View.OnClickListener value) {
        clickListener = value;
    }

    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner value) {
        lifecycleOwner = value;
    }
}
