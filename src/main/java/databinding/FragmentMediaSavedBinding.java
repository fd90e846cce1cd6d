/*
 * Holds the five views of fragment_media_saved (toolbar, title, path text, saved list, ad
 * container). It keeps a TranscodeState and a lifecycle owner without binding any view to them. No
 * click listener is wired here, so taps must be set up on the fields by the caller.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout fragment_media_saved (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class FragmentMediaSavedBinding {
    private final View root;
    public final androidx.appcompat.widget.Toolbar savedToolbar;
    public final android.widget.TextView savedTitle;
    public final android.widget.TextView savedPath;
    public final androidx.recyclerview.widget.RecyclerView savedList;
    public final android.widget.FrameLayout savedAdContainer;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;
    private viewmodel.TranscodeState viewModel;

    /**
     * Resolves every view once from root; ids the tree lacks leave null fields.
     */
    private FragmentMediaSavedBinding(View root) {
        this.root = root;
        savedToolbar = root.findViewById(R.id.saved_toolbar);
        savedTitle = root.findViewById(R.id.saved_title);
        savedPath = root.findViewById(R.id.saved_path);
        savedList = root.findViewById(R.id.saved_list);
        savedAdContainer = root.findViewById(R.id.saved_ad_container);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent true, the returned root is parent, not the inflated layout.
     */
    public static FragmentMediaSavedBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentMediaSavedBinding(inflater.inflate(R.layout.fragment_media_saved, parent, attachToParent));
    }

    public static FragmentMediaSavedBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentMediaSavedBinding bind(View root) {
        return new FragmentMediaSavedBinding(root);
    }

    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner value) {
        lifecycleOwner = value;
    }

    public viewmodel.TranscodeState getViewModel() {
        return viewModel;
    }

    /**
     * The same TranscodeState type is held by MediaListBinding and MediaTranscodeBinding. Passing
     * one instance to each lets these screens read shared state, but this setter only stores the
     * reference.
     */
    public void setViewModel(viewmodel.TranscodeState value) {
        viewModel = value;
    }
}
