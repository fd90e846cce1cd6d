/*
 * Inflates the camera dialog layout and exposes only its root view, with no child views looked up.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import androidx.viewbinding.ViewBinding;
import com.fenvaro.screen.ui.R;

/** Binding of layout activity_camera_dialog (written by hand: the 1x1 host has no views of its own). */
public final class ActivityCameraDialogBinding implements ViewBinding {
    private final View root;

    private ActivityCameraDialogBinding(View root) {
        this.root = root;
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ActivityCameraDialogBinding inflate(LayoutInflater inflater) {
        // With a null parent and no attach, the root comes back detached and its layout_
        // attributes are not applied.
        return new ActivityCameraDialogBinding(inflater.inflate(R.layout.activity_camera_dialog, null, false));
    }
}
