/*
 * Binds one VideoInfo through VideoListAdapter into a real RecyclerView inside a bare Robolectric
 * activity. It forces a measure and layout pass so the row is created and bound, then reads that
 * row's views. It then turns on the view model's selection mode and lays out again, so the same
 * position is rebound and read a second time.
 */
package screen.ui.adapter

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.viewmodel.RecordVideoFragmentViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A recordings row: its title without ".mp4" and one trailing "_", and the check box in select mode. */
@RunWith(RobolectricTestRunner::class)
class VideoListAdapterTest {
    @Test
    fun rowShowsTheTrimmedTitleAndTheCheckBoxOnlyInSelectMode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val model = RecordVideoFragmentViewModel(activity.application)
        // Worked title: "trip_.mp4" loses ".mp4" to give "trip_", then loses its one trailing "_"
        // to give the asserted "trip".
        val video = VideoInfo(1, "trip_.mp4", "video/mp4", 10, 65_000, Uri.parse("content://media/external/video/media/1"),
            "/sdcard/Movies/trip_.mp4", 1_700_000_000L, "")
        val adapter = VideoListAdapter(model, R.layout.item_video, 2, mutableListOf(video))
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        list.adapter = adapter
        // A RecyclerView creates and binds its children only during layout, so without this
        // measure and layout getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = list.getChildAt(0)
        assertEquals("trip", row.findViewById<TextView>(R.id.tvVideoTitle).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.ivCheck).visibility)

        model.setSelectionMode(true)
        // notifyDataSetChanged only marks the rows stale; they are rebound at the next layout,
        // which is why the measure and layout are repeated below.
        adapter.notifyDataSetChanged()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.ivCheck).visibility)
        // In selection mode the row shows the check box and hides the more button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.ivMore).visibility)
    }
}
