/*
 * Gives the fragment_media_explore screen typed access to three regions: a directory picker with
 * its list, a search panel with results and empty-state views, and a selected-items panel with a
 * badge, a count, a list and a confirm button. The constructor resolves twenty views once.
 * setClickListener routes ten taps, from all three regions, to one listener, so that listener must
 * switch on the view id. MediaExploreViewModel and the lifecycle owner are stored and returned
 * unchanged, and no view is bound to them here.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.fenvaro.videotoolui.R;

/** Binding of layout fragment_media_explore (written by hand: the views the code uses; the click listener goes to the clickable views). */
public final class FragmentMediaExploreBinding {
    private final View root;
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final android.widget.TextView artSpinnerTitle;
    public final android.view.View dirDropBackground;
    public final androidx.recyclerview.widget.RecyclerView artsList;
    public final androidx.recyclerview.widget.RecyclerView mediaList;
    public final android.view.View mediaEmptyView;
    public final android.widget.LinearLayout searchLayout;
    public final android.widget.EditText searchEditText;
    public final android.widget.TextView searchTextClear;
    public final androidx.recyclerview.widget.RecyclerView searchResultList;
    public final android.widget.TextView searchEmptyText;
    public final com.airbnb.lottie.LottieAnimationView searchEmptyAnimation;
    public final android.view.View selectedIndicator;
    public final android.view.View selectedBadge;
    public final android.widget.TextView selectedCountText;
    public final android.widget.Button exploreSelectedConfirm;
    public final android.view.View selectedDropBackground;
    public final android.widget.LinearLayout exploreSelectedPanel;
    public final androidx.recyclerview.widget.RecyclerView selectedList;
    public final android.widget.FrameLayout exploreAdContainer;
    private android.view.View.OnClickListener clickListener;
    private androidx.lifecycle.LifecycleOwner lifecycleOwner;
    private com.fenvaro.videotoolbase.data.MediaExploreViewModel viewModel;

    /**
     * All twenty lookups run on the given root. A view id missing from the tree leaves its field
     * null rather than failing here.
     */
    private FragmentMediaExploreBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        artSpinnerTitle = root.findViewById(R.id.art_spinner_title);
        dirDropBackground = root.findViewById(R.id.dir_drop_background);
        artsList = root.findViewById(R.id.arts_list);
        mediaList = root.findViewById(R.id.media_list);
        mediaEmptyView = root.findViewById(R.id.media_empty_view);
        searchLayout = root.findViewById(R.id.search_layout);
        searchEditText = root.findViewById(R.id.search_edit_text);
        searchTextClear = root.findViewById(R.id.search_text_clear);
        searchResultList = root.findViewById(R.id.search_result_list);
        searchEmptyText = root.findViewById(R.id.search_empty_text);
        searchEmptyAnimation = root.findViewById(R.id.search_empty_animation);
        selectedIndicator = root.findViewById(R.id.selected_indicator);
        selectedBadge = root.findViewById(R.id.selected_badge);
        selectedCountText = root.findViewById(R.id.selected_count_text);
        exploreSelectedConfirm = root.findViewById(R.id.explore_selected_confirm);
        selectedDropBackground = root.findViewById(R.id.selected_drop_background);
        exploreSelectedPanel = root.findViewById(R.id.explore_selected_panel);
        selectedList = root.findViewById(R.id.selected_list);
        exploreAdContainer = root.findViewById(R.id.explore_ad_container);
    }

    public View getRoot() {
        return root;
    }

    /**
     * A null parent with attachToParent false hands back the layout's own root, which the caller
     * then places into a container.
     */
    public static FragmentMediaExploreBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentMediaExploreBinding(inflater.inflate(R.layout.fragment_media_explore, parent, attachToParent));
    }

    public static FragmentMediaExploreBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentMediaExploreBinding bind(View root) {
        return new FragmentMediaExploreBinding(root);
    }

    public android.view.View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Five of the ten ids also have fields (artSpinnerTitle, dirDropBackground,
     * selectedDropBackground, exploreSelectedConfirm, searchTextClear). The other five, such as
     * explore_sel_clean and search_back_btn, are reachable only through this listener. The two
     * drop backgrounds being clickable lets a tap outside an open panel reach the listener as
     * well. A null value removes the listener everywhere, and a missing id throws
     * NullPointerException partway through.
     */
    public void setClickListener(android.view.View.OnClickListener value) {
        clickListener = value;
        root.findViewById(R.id.art_spinner_title).setOnClickListener(value);
        root.findViewById(R.id.explore_selected_bar).setOnClickListener(value);
        root.findViewById(R.id.dir_drop_background).setOnClickListener(value);
        root.findViewById(R.id.explore_sel_close).setOnClickListener(value);
        root.findViewById(R.id.selected_drop_background).setOnClickListener(value);
        root.findViewById(R.id.explore_sel_down_title).setOnClickListener(value);
        root.findViewById(R.id.explore_selected_confirm).setOnClickListener(value);
        root.findViewById(R.id.explore_sel_clean).setOnClickListener(value);
        root.findViewById(R.id.search_back_btn).setOnClickListener(value);
        root.findViewById(R.id.search_text_clear).setOnClickListener(value);
    }

    public androidx.lifecycle.LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(androidx.lifecycle.LifecycleOwner value) {
        lifecycleOwner = value;
    }

    public com.fenvaro.videotoolbase.data.MediaExploreViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Only keeps the reference; the search text, lists and count views are not refreshed by this
     * call.
     */
    public void setViewModel(com.fenvaro.videotoolbase.data.MediaExploreViewModel value) {
        viewModel = value;
    }
}
