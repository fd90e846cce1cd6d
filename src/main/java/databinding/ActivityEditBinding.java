/*
 * Inflates the edit screen's layout and keeps its root and the view with id container.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import androidx.viewbinding.ViewBinding;
import com.fenvaro.screen.ui.R;

/** Binding of layout activity_edit (written by hand: the view EditActivity uses; the nav host is found by id). */
public final class ActivityEditBinding implements ViewBinding {
    private final View root;
    public final View container;

    private ActivityEditBinding(View root) {
        this.root = root;
        // findViewById returns null when the layout has no such id, so container may be null
        // rather than failing here.
        container = root.findViewById(R.id.container);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ActivityEditBinding inflate(LayoutInflater inflater) {
        return new ActivityEditBinding(inflater.inflate(R.layout.activity_edit, null, false));
    }
}
