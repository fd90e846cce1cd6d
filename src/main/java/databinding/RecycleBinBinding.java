/*
 * Implements ViewBinding over the recycle_bin layout, using the screen module's R rather than the
 * video tool one. It resolves ten views once at construction: back, select, restore and delete
 * icons, the title, the media list, the empty text, and three plain views. It offers only the
 * one-argument inflate, with no bind and no click wiring, so callers attach listeners to the
 * fields themselves.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.fenvaro.screen.ui.R;

/** Binding of layout recycle_bin (written by hand: the views RecycleBinActivity uses). */
public final class RecycleBinBinding implements ViewBinding {
    private final View root;
    public final ImageView ivBack;
    public final TextView tvTitle;
    public final ImageView ivSelect;
    public final ImageView ivRestore;
    public final ImageView ivDelete;
    public final RecyclerView rvMedia;
    public final TextView tvEmpty;
    public final View clBg;
    public final View llBottom;
    public final View loadingView;

    /**
     * clBg, llBottom and loadingView are typed as plain View, so only View methods such as
     * setVisibility are available on them without a cast.
     */
    private RecycleBinBinding(View root) {
        this.root = root;
        ivBack = root.findViewById(R.id.ivBack);
        tvTitle = root.findViewById(R.id.tvTitle);
        ivSelect = root.findViewById(R.id.ivSelect);
        ivRestore = root.findViewById(R.id.ivRestore);
        ivDelete = root.findViewById(R.id.ivDelete);
        rvMedia = root.findViewById(R.id.rvMedia);
        tvEmpty = root.findViewById(R.id.tvEmpty);
        clBg = root.findViewById(R.id.clBg);
        llBottom = root.findViewById(R.id.llBottom);
        loadingView = root.findViewById(R.id.loadingView);
    }

    @Override
    public View getRoot() {
        return root;
    }

    /**
     * Always inflates with a null parent and no attach, so the returned root has no parent and the
     * caller must place it, and the layout root's layout_* attributes are not applied.
     */
    public static RecycleBinBinding inflate(LayoutInflater inflater) {
        return new RecycleBinBinding(inflater.inflate(R.layout.recycle_bin, null, false));
    }
}
