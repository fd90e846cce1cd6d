/*
 * Holds the views of the media_list screen: a toolbar and title, three lists (itemList, mediaGrid,
 * outputGrid), a progress container with its own list, a speed seek bar with a label, a bottom
 * selection area with a confirm button, and an ad container. The constructor resolves them once.
 * setClickListener routes three taps to one listener. A TranscodeState kept as sharedModel and a
 * lifecycle owner are stored for callers and feed no view here.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout media_list (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class MediaListBinding {
    private final View root;
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final android.widget.TextView titleText;
    public final androidx.recyclerview.widget.RecyclerView itemList;
    public final androidx.recyclerview.widget.RecyclerView mediaGrid;
    public final android.widget.LinearLayout progressContainer;
    public final androidx.recyclerview.widget.RecyclerView progressRecycler;
    public final android.widget.SeekBar speedSeekBar;
    public final android.widget.TextView speedLabel;
    public final androidx.recyclerview.widget.RecyclerView outputGrid;
    public final android.view.View mediaBottomSelect;
    public final android.widget.Button confirmButton;
    public final android.widget.FrameLayout selectedListAdContainer;
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;
    private viewmodel.TranscodeState sharedModel;

    /**
     * confirmButton is looked up by id selected_list_media_output_confirm, so the field name and
     * the id differ. A layout missing that id leaves confirmButton null.
     */
    private MediaListBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        titleText = root.findViewById(R.id.title_text);
        itemList = root.findViewById(R.id.item_list);
        mediaGrid = root.findViewById(R.id.media_grid);
        progressContainer = root.findViewById(R.id.progress_container);
        progressRecycler = root.findViewById(R.id.progress_recycler);
        speedSeekBar = root.findViewById(R.id.speed_seek_bar);
        speedLabel = root.findViewById(R.id.speed_label);
        outputGrid = root.findViewById(R.id.output_grid);
        mediaBottomSelect = root.findViewById(R.id.media_bottom_select);
        confirmButton = root.findViewById(R.id.selected_list_media_output_confirm);
        selectedListAdContainer = root.findViewById(R.id.selected_list_ad_container);
    }

    public View getRoot() {
        return root;
    }

    /**
     * A true attachToParent makes the inflater return parent, and root and all lookups then refer
     * to the container.
     */
    public static MediaListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new MediaListBinding(inflater.inflate(R.layout.media_list, parent, attachToParent));
    }

    public static MediaListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MediaListBinding bind(View root) {
        return new MediaListBinding(root);
    }

    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * The confirm id is the same view as confirmButton, so the listener can identify it by
     * reference or by id. The empty-background and add-more views have no field and are reached
     * only here. Replacing the listener affects all three views at once, and a null value removes
     * it.
     */
    public void setClickListener(android.view.View.OnClickListener value) {
        clickListener = value;
        root.findViewById(R.id.selected_list_empty_background).setOnClickListener(value);
        root.findViewById(R.id.selected_list_media_add_more).setOnClickListener(value);
        root.findViewById(R.id.selected_list_media_output_confirm).setOnClickListener(value);
    }

    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner value) {
        lifecycleOwner = value;
    }

    public viewmodel.TranscodeState getSharedModel() {
        return sharedModel;
    }

    /**
     * Only stores the shared state; the progress list, speed label and grids are not updated by
     * this call.
     */
    public void setSharedModel(viewmodel.TranscodeState value) {
        sharedModel = value;
    }
}
