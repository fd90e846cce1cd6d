/*
 * Shows lists of text choices for the transcode options and a reorderable list of chosen sources,
 * all backed by TranscodeState. Choice adapters share one base that draws labels, highlights the
 * current choice and redraws every row after a tap. Each subclass maps the base's three hooks onto
 * one field of the state, so the highlight always reflects that field at bind time.
 */
package adapter

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import touch.ReorderCallback
import util.VideoSize
import viewmodel.TranscodeState

/** Rows of text choices; the chosen one is drawn highlighted. */
abstract class ChoiceRowsAdapter<T>(private val choices: List<T>) : RecyclerView.Adapter<ChoiceRowsAdapter.Holder>() {
    /**
     * Shared plain text holder; many adapters in this package reuse it for their rows.
     */
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * Subclasses supply the label, the test for the current choice, and the action that stores a
     * new choice.
     */
    abstract fun label(choice: T): String

    abstract fun isChosen(choice: T): Boolean

    abstract fun choose(choice: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        gravity = Gravity.CENTER
        setPadding(16, 24, 16, 24)
    })

    override fun getItemCount() = choices.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val choice = choices[position]
        holder.text.text = label(choice)
        holder.text.setTextColor(if (isChosen(choice)) Color.YELLOW else Color.WHITE)
        holder.text.setOnClickListener {
            // Everything is redrawn after the choice is stored, so the old highlight clears and
            // the new one shows.
            choose(choice)
            notifyDataSetChanged()
        }
    }
}

/** The output formats (video or audio ones); the chosen one is the session's output format. */
class MediaGridAdapter(private val state: TranscodeState, isVideoMode: Boolean) :
    ChoiceRowsAdapter<String>(if (isVideoMode) Config.videoFormats() else Config.audioFormats()) {
    init {
        // When no format is set yet, the first one in the list becomes the default, so one row is
        // always highlighted.
        if (state.outputFormat.isEmpty()) state.outputFormat = (if (isVideoMode) Config.videoFormats() else Config.audioFormats())[0]
    }

    override fun label(choice: String) = choice.uppercase()

    override fun isChosen(choice: String) = state.outputFormat == choice

    override fun choose(choice: String) {
        state.outputFormat = choice
    }
}

/** The output sizes; the last cell keeps the source's size. */
class MediaOutputAdapter(private val state: TranscodeState) : ChoiceRowsAdapter<VideoSize?>(items) {
    /**
     * The null entry stands for keeping the source size and is labelled "Original".
     */
    override fun label(choice: VideoSize?) = choice?.displayText() ?: "Original"

    override fun isChosen(choice: VideoSize?) = state.outputSize == choice

    override fun choose(choice: VideoSize?) {
        state.outputSize = choice
    }

    companion object {
        /**
         * This lives in the companion so it already exists when the constructor passes it to the
         * base class.
         */
        val items: List<VideoSize?> = listOf(VideoSize(1920, 1080), VideoSize(1280, 720), VideoSize(854, 480), VideoSize(640, 360), VideoSize(426, 240), null)
    }
}

/** Quality presets of compressing (the share of the source's bit rate). */
class ProgressOptionAdapter(private val state: TranscodeState) : ChoiceRowsAdapter<Float>(listOf(0.3f, 0.5f, 0.7f)) {
    /**
     * Rounds the fraction to a whole percent, so 0.3 shows "30%".
     */
    override fun label(choice: Float) = "${Math.round(choice * 100)}%"

    /**
     * The Float comparison is exact; it holds because the stored value always comes from this same
     * list.
     */
    override fun isChosen(choice: Float) = state.progress.value == choice

    override fun choose(choice: Float) {
        state.progress.value = choice
    }
}

/** The chosen sources in order; rows can be dragged into another order or swiped away. */
class MediaTouchAdapter(private val state: TranscodeState, private val lifecycle: Lifecycle) :
    RecyclerView.Adapter<ChoiceRowsAdapter.Holder>(), ReorderCallback.OnItemTouchListener {
    /**
     * Read from the state on each call, so moves and removals work on the current selection.
     */
    private val items: List<MediaItem> get() = state.selectedItems.value.orEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChoiceRowsAdapter.Holder(TextView(parent.context).apply {
        setPadding(16, 24, 16, 24)
        setTextColor(Color.WHITE)
    })

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ChoiceRowsAdapter.Holder, position: Int) {
        val item = items[position]
        holder.text.text = "${item.title}  ${item.durationText()}"
    }

    override fun onItemMove(from: Int, to: Int) {
        // Negative positions, such as RecyclerView's no-position value, are ignored.
        if (from < 0 || to < 0) return
        val list = items.toMutableList()
        // Moving from 0 to 2 in [a, b, c] removes a, leaving [b, c], then inserts it at 2, giving
        // [b, c, a].
        list.add(to, list.removeAt(from))
        state.selectedItems.value = list
        notifyItemMoved(from, to)
    }

    override fun onItemRemove(position: Int) {
        if (position < 0) return
        // The state gets a new list without the row before the removal is announced, so the count
        // already matches.
        state.selectedItems.value = items.toMutableList().apply { removeAt(position) }
        notifyItemRemoved(position)
    }
}
