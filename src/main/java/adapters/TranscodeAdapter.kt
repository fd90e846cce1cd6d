/*
 * Shows each transcode job's title, progress, status text and a stop button, reading the items
 * from either a given list or the session state. Rows change only when something notifies the
 * adapter; the stop button only asks the item's command wrapper to cancel.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.MediaStatus
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.viewmodels.MediaTranscodeViewModel
import viewmodel.TranscodeState

/** One row per transcoded item: name, progress and state; a running item can be stopped. */
class TranscodeAdapter(
    private val state: TranscodeState,
    private val transcodeViewModel: MediaTranscodeViewModel,
    private val lifecycle: Lifecycle,
    private val list: List<MediaItem>? = null,
) : RecyclerView.Adapter<TranscodeAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.transcode_item_title)
        val progress: ProgressBar = view.findViewById(R.id.transcode_item_progress)
        val status: TextView = view.findViewById(R.id.transcode_item_status)
        val cancel: ImageView = view.findViewById(R.id.transcode_item_cancel)
    }

    /**
     * A list passed in takes precedence over the state's items.
     */
    private val items get() = list ?: state.items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.transcode_item, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        // Progress is a fraction scaled to whole percent, so 0.42 fills the bar to 42 of the
        // default 100.
        holder.progress.progress = (item.progress * 100).toInt()
        // Finished rows always read "100%" and failed or canceled rows show a message; every other
        // status shows the current percent.
        holder.status.text = when (item.status) {
            MediaStatus.FINISH -> "100%"
            MediaStatus.FAILED -> holder.itemView.context.getString(R.string.fenvaro_save_video_failed_dlg_title)
            MediaStatus.CANCELED -> holder.itemView.context.getString(android.R.string.cancel)
            else -> "${(item.progress * 100).toInt()}%"
        }
        val running = item.status == MediaStatus.STARTED
        // INVISIBLE keeps the button's space, so titles stay aligned whether the button shows or
        // not.
        holder.cancel.visibility = if (running) View.VISIBLE else View.INVISIBLE
        // When the item has no command wrapper, the tap does nothing.
        holder.cancel.setOnClickListener { item.cmdExecWrapper?.cancel() }
    }
}
