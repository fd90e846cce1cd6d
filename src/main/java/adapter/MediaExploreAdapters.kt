/*
 * Drives the media picker and the works screen through plain RecyclerView adapters that all use
 * one white text row. The folder adapter reads and sets the current folder or group in a view
 * model. The media and search adapters read the current folder's items or a pushed result list and
 * toggle the shared selectedMediaList. The selection panel is fed through submitList. Every
 * adapter reads its view model's LiveData values at bind time, so a caller that changes those
 * values elsewhere must notify the adapter.
 */
package adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.videotoolbase.data.MediaExploreViewModel
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.ui.viewmodels.MediaStoreViewModel
import java.io.File
import java.util.Locale

/**
 * Builds the shared row: a bare white TextView with padding given in pixels.
 */
private fun row(parent: ViewGroup) = ChoiceRowsAdapter.Holder(TextView(parent.context).apply {
    setPadding(16, 24, 16, 24)
    setTextColor(Color.WHITE)
})

/** Adds [item] to the picker's selection, or takes it out; true when it is now selected. */
private fun MediaExploreViewModel.toggle(item: MediaItem): Boolean {
    // Works on a copy and always assigns a new list, so observers of selectedMediaList fire on
    // every tap.
    val list = selectedMediaList.value.orEmpty().toMutableList()
    // remove returns true when the item was already there, which makes it a deselect; for example,
    // toggling b in [a, b] leaves [a] and returns false.
    val selected = !list.remove(item)
    if (selected) list.add(item)
    selectedMediaList.value = list
    return selected
}

private fun TextView.showSelected(selected: Boolean) = setTextColor(if (selected) Color.YELLOW else Color.WHITE)

/** The folder list: the picker's folders ("arts") or the works screen's groups; a tap makes one current. */
class ArtsSelectAdapter private constructor(
    private val size: () -> Int,
    private val title: (Context, Int) -> String,
    private val choose: (Int) -> Unit,
) : RecyclerView.Adapter<ChoiceRowsAdapter.Holder>() {
    // Both overloads default to empty, so an implementer overrides only the one for the view model
    // it was built with.
    interface Callback {
        fun onArtSelected(art: MediaExploreViewModel.Art) {}

        fun onArtSelected(art: MediaStoreViewModel.ItemGroup) {}
    }

    // The picker version titles each row with the folder path's last segment and the item count; a
    // path ending in Camera with 12 items shows "Camera(12)".
    constructor(viewModel: MediaExploreViewModel, callback: Callback) : this(
        { viewModel.arts.value.orEmpty().size },
        { _, i -> viewModel.arts.value!![i].let { "${it.path.substringAfterLast(File.separatorChar)}(${it.mediaList.size})" } },
        { i -> viewModel.arts.value!![i].let { viewModel.currentArt.value = it; callback.onArtSelected(it) } },
    )

    // The works version titles each row with the group's string resource and the count of its
    // items, and makes the tapped group current.
    constructor(viewModel: MediaStoreViewModel, callback: Callback) : this(
        { viewModel.items.value.orEmpty().size },
        { c, i -> viewModel.items.value!![i].let { "${c.getString(it.groupId)}(${it.items.size})" } },
        { i -> viewModel.items.value!![i].let { viewModel.currentGroup.value = it; callback.onArtSelected(it) } },
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = row(parent)

    override fun getItemCount() = size()

    override fun onBindViewHolder(holder: ChoiceRowsAdapter.Holder, position: Int) {
        holder.text.text = title(holder.text.context, position)
        // The position is read when the tap happens rather than at bind, so rows that moved since
        // binding still pick the right entry.
        holder.text.setOnClickListener { choose(holder.bindingAdapterPosition) }
    }
}

/**
 * The current folder's media. With multi-select a tap adds the item to the selection or takes it
 * out; otherwise the callback opens it.
 */
class MediaExploreAdapter(
    private val viewModel: MediaExploreViewModel,
    private val lifecycle: Lifecycle,
    private val callback: Callback,
) : RecyclerView.Adapter<ChoiceRowsAdapter.Holder>() {
    interface Callback {
        fun onItemClicked(item: MediaItem)
    }

    /**
     * Reads the current folder on every call, so the count and rows follow currentArt only after
     * the adapter is notified.
     */
    private val items get() = viewModel.currentArt.value?.mediaList.orEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = row(parent)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ChoiceRowsAdapter.Holder, position: Int) {
        val item = items[position]
        // A row reads as title, extension and duration, for example "clip.mp4  01:20".
        holder.text.text = "${item.title}.${item.extension}  ${item.durationText()}"
        holder.text.showSelected(viewModel.selectedMediaList.value.orEmpty().contains(item))
        holder.text.setOnClickListener {
            // A null flag counts as multi-select; only an explicit false gives single-tap opening.
            if (viewModel.isMultiSelect.value != false) {
                holder.text.showSelected(viewModel.toggle(item))
            } else {
                // In single mode the tap replaces the whole selection with this one item before
                // the callback opens it.
                viewModel.selectedMediaList.value = mutableListOf(item)
                callback.onItemClicked(item)
            }
        }
    }
}

/** Search results with the keyword in bold; a tap selects (multi-select) or opens the item. */
class MediaExploreSearchAdapter(
    private val viewModel: MediaExploreViewModel,
    private val callback: Callback,
) : RecyclerView.Adapter<ChoiceRowsAdapter.Holder>() {
    /**
     * The screen implements this to open a result or to keep other lists in step with a changed
     * selection.
     */
    interface Callback {
        fun onSearchItemSelected(item: MediaItem)

        /** A result's selection changed, so the folder list shows it too. */
        fun onItemUpdated(item: MediaItem)
    }

    private var keyword = ""
    private var results: List<MediaItem> = emptyList()

    /**
     * Changes only the words to highlight and rebinds nothing, so set it before setResults, which
     * redraws every row.
     */
    fun setKeyword(keyword: String) {
        this.keyword = keyword
    }

    fun setResults(results: List<MediaItem>) {
        this.results = results
        notifyDataSetChanged()
    }

    fun refreshItem(item: MediaItem) {
        // indexOf compares with equals; an item that is not among the results gives -1, and then
        // nothing is redrawn.
        results.indexOf(item).takeIf { it != -1 }?.let { notifyItemChanged(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = row(parent)

    override fun getItemCount() = results.size

    override fun onBindViewHolder(holder: ChoiceRowsAdapter.Holder, position: Int) {
        val item = results[position]
        val text = SpannableString(item.title)
        // Splitting on single spaces can give empty pieces, which the blank filter drops; each
        // remaining word bolds only its first case-insensitive match, so keyword "cat dog" on "My
        // Dog" bolds characters 3 to 6 and skips "cat".
        keyword.split(' ').filter { it.isNotBlank() }.forEach { word ->
            val at = item.title.lowercase(Locale.ROOT).indexOf(word.lowercase(Locale.ROOT))
            if (at != -1) text.setSpan(StyleSpan(Typeface.BOLD), at, at + word.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        holder.text.text = text
        holder.text.showSelected(viewModel.selectedMediaList.value.orEmpty().contains(item))
        holder.text.setOnClickListener {
            if (viewModel.isMultiSelect.value != false) {
                holder.text.showSelected(viewModel.toggle(item))
                callback.onItemUpdated(item)
            } else {
                viewModel.selectedMediaList.value = mutableListOf(item)
                callback.onSearchItemSelected(item)
            }
        }
    }
}

/** The selection panel: each chosen item; a tap takes it out. */
class ExploreSelectedAdapter(private val callback: Callback) :
    ListAdapter<MediaItem, ChoiceRowsAdapter.Holder>(object : DiffUtil.ItemCallback<MediaItem>() {
        /**
         * Items match only by identity, so a new instance of the same media counts as a different
         * row, and DiffUtil removes the old row and inserts the new one.
         */
        override fun areItemsTheSame(oldItem: MediaItem, newItem: MediaItem) = oldItem === newItem

        override fun areContentsTheSame(oldItem: MediaItem, newItem: MediaItem) = oldItem === newItem
    }) {
    interface Callback {
        fun onItemRemoved(item: MediaItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = row(parent)

    override fun onBindViewHolder(holder: ChoiceRowsAdapter.Holder, position: Int) {
        val item = getItem(position)
        holder.text.text = item.title
        // The row only reports the item; taking it out of the list happens where the callback
        // updates what is submitted.
        holder.text.setOnClickListener { callback.onItemRemoved(item) }
    }
}
