/*
 * Holds the views of the fragment_audio_clip screen and spreads one click listener over its
 * clickable parts. The constructor resolves thirteen views into final fields: time texts, the two
 * CTimeStepView steppers, the preview RangeSingleThumbView, the play image and an ad container.
 * setClickListener sends every tap to one listener, which has to tell the sources apart by view
 * id. The view model and lifecycle owner are only held: no view reads them here, so the caller
 * must move data from AudioClipViewModel into these fields itself.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout fragment_audio_clip (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class FragmentAudioClipBinding {
    private final View root;
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final android.widget.TextView tvTitle;
    public final android.widget.TextView textClipDuration;
    public final android.widget.TextView textFadeInOutTime;
    public final android.widget.TextView textVolume;
    public final android.widget.TextView textSeekTime;
    public final android.widget.TextView textStartTime;
    public final android.widget.TextView textEndTime;
    public final com.fenvaro.videotoolui.ui.view.CTimeStepView startTimeStepView;
    public final com.fenvaro.videotoolui.ui.view.CTimeStepView endTimeStepView;
    public final com.fenvaro.timeline.rangeview.RangeSingleThumbView audioPreviewProgress;
    public final android.widget.ImageView imageAudioPlay;
    public final android.widget.FrameLayout audioAdContainer;
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;
    private com.fenvaro.videotoolui.ui.viewmodels.AudioClipViewModel vm;

    /**
     * Lookups happen only at construction. A binding made by bind on a tree without one of these
     * ids keeps null in that field, and later use of the field throws NullPointerException.
     */
    private FragmentAudioClipBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        tvTitle = root.findViewById(R.id.tv_title);
        textClipDuration = root.findViewById(R.id.text_clip_duration);
        textFadeInOutTime = root.findViewById(R.id.text_fade_in_out_time);
        textVolume = root.findViewById(R.id.text_volume);
        textSeekTime = root.findViewById(R.id.text_seek_time);
        textStartTime = root.findViewById(R.id.text_start_time);
        textEndTime = root.findViewById(R.id.text_end_time);
        startTimeStepView = root.findViewById(R.id.start_time_step_view);
        endTimeStepView = root.findViewById(R.id.end_time_step_view);
        audioPreviewProgress = root.findViewById(R.id.audio_preview_progress);
        imageAudioPlay = root.findViewById(R.id.image_audio_play);
        audioAdContainer = root.findViewById(R.id.audio_ad_container);
    }

    public View getRoot() {
        return root;
    }

    /**
     * When attachToParent is true, the inflater returns parent rather than the layout's root, so
     * getRoot and all lookups then work from parent.
     */
    public static FragmentAudioClipBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentAudioClipBinding(inflater.inflate(R.layout.fragment_audio_clip, parent, attachToParent));
    }

    public static FragmentAudioClipBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentAudioClipBinding bind(View root) {
        return new FragmentAudioClipBinding(root);
    }

    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Seven views share the listener. The three audio_editor_* views and the two editor containers
     * have no field and are reached only here. text_start_time and text_end_time are also held as
     * textStartTime and textEndTime, so the listener can compare the clicked view against those
     * fields. Each call replaces the listener on all seven views, and a null value removes it.
     */
    public void setClickListener(android.view.View.OnClickListener value) {
        clickListener = value;
        root.findViewById(R.id.editor_audio_volume_container).setOnClickListener(value);
        root.findViewById(R.id.editor_audio_fade_in_out_container).setOnClickListener(value);
        root.findViewById(R.id.audio_editor_audio_play).setOnClickListener(value);
        root.findViewById(R.id.audio_editor_audio_replay).setOnClickListener(value);
        root.findViewById(R.id.audio_editor_audio_reset_all).setOnClickListener(value);
        root.findViewById(R.id.text_start_time).setOnClickListener(value);
        root.findViewById(R.id.text_end_time).setOnClickListener(value);
    }

    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner value) {
        lifecycleOwner = value;
    }

    public com.fenvaro.videotoolui.ui.viewmodels.AudioClipViewModel getVm() {
        return vm;
    }

    /**
     * Only stores the model and updates no view, so setting it before or after setLifecycleOwner
     * makes no difference here.
     */
    public void setVm(com.fenvaro.videotoolui.ui.viewmodels.AudioClipViewModel value) {
        vm = value;
    }
}
