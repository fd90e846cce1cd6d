/*
 * Exposes the toolbar, title text and image of the image_dialog layout through fields resolved
 * once at construction. It keeps a click listener and a lifecycle owner that are only stored for
 * callers to read back.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout image_dialog (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class ImageDialogBinding {
    private final View root;
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final android.widget.TextView titleView;
    public final android.widget.ImageView imageView;
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;

    /**
     * Three lookups on root; any id missing from the tree leaves its field null.
     */
    private ImageDialogBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        titleView = root.findViewById(R.id.title_view);
        imageView = root.findViewById(R.id.image_view);
    }

    public View getRoot() {
        return root;
    }

    /**
     * If attachToParent is true, the inflater returns parent, so getRoot gives the container
     * rather than the dialog's own root.
     */
    public static ImageDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new ImageDialogBinding(inflater.inflate(R.layout.image_dialog, parent, attachToParent));
    }

    public static ImageDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ImageDialogBinding bind(View root) {
        return new ImageDialogBinding(root);
    }

    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Only records the listener and attaches it to no view. It reaches the UI only if calling code
     * reads it back with getClickListener and installs it.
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
