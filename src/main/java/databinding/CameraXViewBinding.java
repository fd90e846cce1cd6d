/*
 * Inflates the camera overlay layout and looks up its preview, button group, settings, close,
 * switch-camera and drag views once, so callers use them as fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import com.fenvaro.screen.ui.R;

/** Binding of layout camera_x_view (written by hand: the views MyCameraXView uses). */
public final class CameraXViewBinding implements ViewBinding {
    private final View root;
    public final PreviewView previewView;
    public final ViewGroup clBtn;
    public final ImageView settingsButton;
    public final ImageView closeButton;
    public final ImageView switchCameraButton;
    public final ImageView dragView;

    private CameraXViewBinding(View root) {
        this.root = root;
        // Each lookup needs the id in the layout, or the field stays null.
        previewView = root.findViewById(R.id.preview_view);
        clBtn = root.findViewById(R.id.cl_btn);
        settingsButton = root.findViewById(R.id.settings_button);
        closeButton = root.findViewById(R.id.close_button);
        switchCameraButton = root.findViewById(R.id.switch_camera_button);
        dragView = root.findViewById(R.id.drag_view);
    }

    @Override
    public View getRoot() {
        return root;
    }

    /**
     * With attachToParent true, LayoutInflater returns parent, so getRoot gives parent and the
     * lookups search its whole tree; with false the view comes back unattached.
     */
    public static CameraXViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new CameraXViewBinding(inflater.inflate(R.layout.camera_x_view, parent, attachToParent));
    }
}
