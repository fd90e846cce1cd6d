/*
 * Holds the five views of media_transcode (toolbar, title, progress text, list, ad container) and
 * stores a TranscodeState and a lifecycle owner without binding views to them. It wires no click
 * listener, so any taps are set up by the caller on the fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout media_transcode (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class MediaTranscodeBinding {
    private final View root;
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final android.widget.TextView titleText;
    public final android.widget.TextView progressText;
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    public final android.widget.FrameLayout transcodeAdContainer;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;
    private viewmodel.TranscodeState viewModel;

    /**
     * One lookup per field on root; absent ids give null fields.
     */
    private MediaTranscodeBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        titleText = root.findViewById(R.id.title_text);
        progressText = root.findViewById(R.id.progress_text);
        recyclerView = root.findViewById(R.id.recycler_view);
        transcodeAdContainer = root.findViewById(R.id.transcode_ad_container);
    }

    public View getRoot() {
        return root;
    }

    /**
     * If attachToParent is true, root becomes parent because that is what the inflater returns.
     */
    public static MediaTranscodeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new MediaTranscodeBinding(inflater.inflate(R.layout.media_transcode, parent, attachToParent));
    }

    public static MediaTranscodeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MediaTranscodeBinding bind(View root) {
        return new MediaTranscodeBinding(root);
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
     * Only stores the state object. progressText and the list must be updated by the caller when
     * the state changes.
     */
    public void setViewModel(viewmodel.TranscodeState value) {
        viewModel = value;
    }
}
