/*
 * Inflates the guide screen's layout once and looks up its pager, three text views, bottom bar,
 * four indicator views and ad frame. Callers then reach them as fields instead of searching the
 * tree each time.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.fenvaro.screen.ui.R;

/** Binding of layout activity_guide (written by hand: the views GuideActivity uses). */
public final class ActivityGuideBinding implements ViewBinding {
    private final View root;
    public final ViewPager2 viewPager;
    public final TextView tvFirst;
    public final TextView tvSecond;
    public final TextView tvNext;
    public final View bottomLayout;
    public final View indicator1;
    public final View indicator2;
    public final View indicator3;
    public final View indicator4;
    public final FrameLayout adFrame;

    private ActivityGuideBinding(View root) {
        this.root = root;
        // Each lookup searches the inflated tree: a missing id leaves the field null, and a view
        // of another type than the field's fails here with ClassCastException.
        viewPager = root.findViewById(R.id.viewPager);
        tvFirst = root.findViewById(R.id.tvFirst);
        tvSecond = root.findViewById(R.id.tvSecond);
        tvNext = root.findViewById(R.id.tvNext);
        bottomLayout = root.findViewById(R.id.bottomLayout);
        indicator1 = root.findViewById(R.id.indicator1);
        indicator2 = root.findViewById(R.id.indicator2);
        indicator3 = root.findViewById(R.id.indicator3);
        indicator4 = root.findViewById(R.id.indicator4);
        adFrame = root.findViewById(R.id.adFrame);
    }

    @Override
    public View getRoot() {
        return root;
    }

    public static ActivityGuideBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root's layout_ attributes are not applied and it is
        // not attached.
        return new ActivityGuideBinding(inflater.inflate(R.layout.activity_guide, null, false));
    }
}
