/*
 * Wraps an inflated video_dialog view tree and keeps direct references to its toolbar, time texts,
 * seek bar, control view and editor view. Both static factories end in the private constructor,
 * which resolves every view once. The click listener and lifecycle owner are plain holders that
 * the owning screen sets and reads.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout video_dialog (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class VideoDialogBinding {
    private final View root;
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final android.widget.TextView titleText;
    public final android.widget.TextView currentTimeText;
    public final android.widget.TextView durationText;
    public final android.widget.SeekBar progressSeekBar;
    public final com.fenvaro.videotoolui.ui.view.ControlView controlView;
    public final com.fenvaro.media.matrix.video.editor.CoVideoEditorView editorView;
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;

    /**
     * Each lookup runs once and searches the whole tree under root. An id missing from the layout
     * leaves its final field null for the life of the binding.
     */
    private VideoDialogBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        titleText = root.findViewById(R.id.title_text);
        currentTimeText = root.findViewById(R.id.current_time_text);
        durationText = root.findViewById(R.id.duration_text);
        progressSeekBar = root.findViewById(R.id.progress_seek_bar);
        controlView = root.findViewById(R.id.control_view);
        editorView = root.findViewById(R.id.editor_view);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent true, LayoutInflater returns parent rather than the inflated view, so
     * root becomes the parent, which still contains every id.
     */
    public static VideoDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new VideoDialogBinding(inflater.inflate(R.layout.video_dialog, parent, attachToParent));
    }

    public static VideoDialogBinding inflate(LayoutInflater inflater) {
        // With no parent, the layout_* attributes on the layout's root are not turned into layout
        // params until the view is added somewhere.
        return inflate(inflater, null, false);
    }

    /**
     * No inflation happens here, so root must already contain the video_dialog ids.
     */
    public static VideoDialogBinding bind(View root) {
        return new VideoDialogBinding(root);
    }

    /**
     * Returns whatever setClickListener last stored, or null until it is called.
     */
    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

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
