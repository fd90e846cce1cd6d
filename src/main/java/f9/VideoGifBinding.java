/*
 * Wraps an inflated video_gif tree and keeps direct references to its range, seek, text, editor,
 * list and ad views. The inflate and bind factories both build it through the private constructor.
 * Besides the click listener and lifecycle owner, it holds the GifEditViewModel that the screen
 * sets. Of these three holders, only the click listener reaches a view: the title clear button.
 */
package f9;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout video_gif (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class VideoGifBinding {
    private final View root;
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final android.widget.TextView titleText;
    public final android.widget.TextView durationText;
    public final android.widget.TextView startText;
    public final android.widget.TextView endText;
    public final android.widget.TextView seekTimeText;
    public final android.widget.TextView scaleText;
    public final android.widget.TextView estimateText;
    public final com.fenvaro.timeline.rangeview.RangeMaxSelectedThumbView rangeView;
    public final android.widget.SeekBar positionProgress;
    public final android.widget.EditText gifTitleEdit;
    public final com.fenvaro.media.matrix.video.editor.CoVideoEditorView editorView;
    public final android.view.View loadingView;
    public final androidx.recyclerview.widget.RecyclerView mediaRecyclerView;
    public final android.widget.SeekBar scaleSeekBar;
    public final android.widget.ImageView clearButton;
    public final com.fenvaro.videotoolui.ui.view.ControlView controlView;
    public final android.widget.FrameLayout gifAdContainer;
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;
    private k9.GifEditViewModel viewModel;

    /**
     * Every lookup runs once and searches the whole tree under root. An id absent from the layout
     * leaves that final field null.
     */
    private VideoGifBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        titleText = root.findViewById(R.id.title_text);
        durationText = root.findViewById(R.id.duration_text);
        startText = root.findViewById(R.id.start_text);
        endText = root.findViewById(R.id.end_text);
        seekTimeText = root.findViewById(R.id.seek_time_text);
        scaleText = root.findViewById(R.id.scale_text);
        estimateText = root.findViewById(R.id.estimate_text);
        rangeView = root.findViewById(R.id.range_view);
        positionProgress = root.findViewById(R.id.position_progress);
        gifTitleEdit = root.findViewById(R.id.gif_title_edit);
        editorView = root.findViewById(R.id.editor_view);
        loadingView = root.findViewById(R.id.loading_view);
        mediaRecyclerView = root.findViewById(R.id.media_recycler_view);
        scaleSeekBar = root.findViewById(R.id.scale_seek_bar);
        // clearButton comes from gif_title_delete, the same view that setClickListener wires.
        clearButton = root.findViewById(R.id.gif_title_delete);
        controlView = root.findViewById(R.id.control_view);
        gifAdContainer = root.findViewById(R.id.gif_ad_container);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent true, LayoutInflater returns parent rather than the inflated view, so
     * root becomes the parent, which still contains every id.
     */
    public static VideoGifBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new VideoGifBinding(inflater.inflate(R.layout.video_gif, parent, attachToParent));
    }

    /**
     * With no parent, the layout_* attributes on the layout's root are not applied until the view
     * is added somewhere.
     */
    public static VideoGifBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * No inflation happens here, so root must already contain the video_gif ids.
     */
    public static VideoGifBinding bind(View root) {
        return new VideoGifBinding(root);
    }

    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(android.view.View.OnClickListener value) {
        clickListener = value;
        // The listener goes only to the clear button, and null removes it. The lookup runs again
        // on each call and finds the same view as clearButton.
        root.findViewById(R.id.gif_title_delete).setOnClickListener(value);
    }

    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner value) {
        lifecycleOwner = value;
    }

    /**
     * Null until setViewModel is called.
     */
    public k9.GifEditViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(k9.GifEditViewModel value) {
        viewModel = value;
    }
}
