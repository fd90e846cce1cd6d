/*
 * Binds the music_dialog layout: a title, a seek bar, current and total time texts, and a
 * play/pause image. It is the only binding here whose setter writes into a view: setMediaItem
 * copies the item's title into titleView. One click listener goes to the
 * music_player_play_and_pause view, while the lifecycle owner is only stored.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout music_dialog (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class MusicDialogBinding {
    private final View root;
    public final android.widget.TextView titleView;
    public final android.widget.SeekBar seekBar;
    public final android.widget.TextView currentTimeView;
    public final android.widget.TextView durationView;
    public final android.widget.ImageView playPauseView;
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;
    private com.fenvaro.videotoolbase.data.MediaItem mediaItem;

    /**
     * playPauseView comes from id play_pause_view, which is a different id from
     * music_player_play_and_pause, the view that setClickListener wires.
     */
    private MusicDialogBinding(View root) {
        this.root = root;
        titleView = root.findViewById(R.id.title_view);
        seekBar = root.findViewById(R.id.seek_bar);
        currentTimeView = root.findViewById(R.id.current_time_view);
        durationView = root.findViewById(R.id.duration_view);
        playPauseView = root.findViewById(R.id.play_pause_view);
    }

    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent true, the inflater returns parent, so getRoot and later lookups start
     * from the container.
     */
    public static MusicDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new MusicDialogBinding(inflater.inflate(R.layout.music_dialog, parent, attachToParent));
    }

    public static MusicDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MusicDialogBinding bind(View root) {
        return new MusicDialogBinding(root);
    }

    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * music_player_play_and_pause has no field and is reached only here. A null value removes its
     * listener, and a tree without that id throws NullPointerException.
     */
    public void setClickListener(android.view.View.OnClickListener value) {
        clickListener = value;
        root.findViewById(R.id.music_player_play_and_pause).setOnClickListener(value);
    }

    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner value) {
        lifecycleOwner = value;
    }

    public com.fenvaro.videotoolbase.data.MediaItem getMediaItem() {
        return mediaItem;
    }

    /**
     * The field is assigned before the title is read, so a null value leaves mediaItem null and
     * then throws NullPointerException from value.getTitle(). Only the title is shown; the seek
     * bar and time texts are left for the caller to fill.
     */
    public void setMediaItem(com.fenvaro.videotoolbase.data.MediaItem value) {
        mediaItem = value;
        titleView.setText(value.getTitle());
    }
}
