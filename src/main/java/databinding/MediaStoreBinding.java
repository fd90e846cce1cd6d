/*
 * Wraps the media_store layout: a toolbar, a pair of art title texts, an art list over a clickable
 * background, the media list, an empty view and an ad container. Views are resolved once at
 * construction. One listener is attached to the spinner title and the art background. The
 * MediaStoreViewModel and lifecycle owner are only held for callers.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout media_store (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class MediaStoreBinding {
    private final View root;
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final android.widget.TextView storeArtSpinnerTitle;
    public final android.widget.TextView storeArtSelectTitle;
    public final android.view.View storeArtsBackground;
    public final androidx.recyclerview.widget.RecyclerView storeArtsRecycler;
    public final androidx.recyclerview.widget.RecyclerView mediaRecycler;
    public final android.view.View storeEmptyView;
    public final android.widget.FrameLayout storeAdContainer;
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;
    private com.fenvaro.videotoolui.ui.viewmodels.MediaStoreViewModel viewModel;

    /**
     * storeArtSelectTitle is looked up here but receives no listener, unlike storeArtSpinnerTitle.
     * Missing ids leave null fields.
     */
    private MediaStoreBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        storeArtSpinnerTitle = root.findViewById(R.id.store_art_spinner_title);
        storeArtSelectTitle = root.findViewById(R.id.store_art_select_title);
        storeArtsBackground = root.findViewById(R.id.store_arts_background);
        storeArtsRecycler = root.findViewById(R.id.store_arts_recycler);
        mediaRecycler = root.findViewById(R.id.media_recycler);
        storeEmptyView = root.findViewById(R.id.store_empty_view);
        storeAdContainer = root.findViewById(R.id.store_ad_container);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent true, getRoot later returns parent because the inflater returns it.
     */
    public static MediaStoreBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new MediaStoreBinding(inflater.inflate(R.layout.media_store, parent, attachToParent));
    }

    public static MediaStoreBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MediaStoreBinding bind(View root) {
        return new MediaStoreBinding(root);
    }

    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Both ids are also fields (storeArtSpinnerTitle and storeArtsBackground), so the listener can
     * compare the clicked view against them. Because the background is clickable, a tap outside
     * the art list also reaches the listener. A null value clears both.
     */
    public void setClickListener(android.view.View.OnClickListener value) {
        clickListener = value;
        root.findViewById(R.id.store_art_spinner_title).setOnClickListener(value);
        root.findViewById(R.id.store_arts_background).setOnClickListener(value);
    }

    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner value) {
        lifecycleOwner = value;
    }

    public com.fenvaro.videotoolui.ui.viewmodels.MediaStoreViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Only keeps the reference; no list, title or empty view changes when it is set.
     */
    public void setViewModel(com.fenvaro.videotoolui.ui.viewmodels.MediaStoreViewModel value) {
        viewModel = value;
    }
}
