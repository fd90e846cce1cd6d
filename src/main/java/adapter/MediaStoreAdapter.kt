/*
 * Reads the current group from MediaStoreViewModel at bind time and keeps selection state in that
 * view model's loading flag and deleteQueue, so every row rebinds from shared state. Rename and
 * delete leave the list as it is. After a dialog confirms, they hand the item and its current
 * position to the callback, which must update the group and notify.
 */
package adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.videotoolbase.data.ImageItem
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.R
import com.fenvaro.videotoolui.ui.dialog.EditTextDialog
import com.fenvaro.videotoolui.ui.dialog.ImageDialog
import com.fenvaro.videotoolui.ui.dialog.MusicDialog
import com.fenvaro.videotoolui.ui.dialog.VideoDialog
import com.fenvaro.videotoolui.ui.viewmodels.MediaStoreViewModel
import dialogs.DialogHelper
import viewmodel.TranscodeState
import java.io.File

/**
 * My works: the current group's files. A tap previews one; a long press starts selection mode
 * (the view model's loading flag), where taps add to or take from the delete queue. Each row
 * offers rename and delete.
 */
class MediaStoreAdapter(
    private val viewModel: MediaStoreViewModel,
    private val state: TranscodeState,
    private val lifecycle: Lifecycle,
    private val callback: Callback,
) : RecyclerView.Adapter<MediaStoreAdapter.Holder>() {
    interface Callback {
        fun deleteItem(item: MediaItem, index: Int)

        fun renameItem(title: String, item: MediaItem, index: Int)
    }

    /**
     * Rows are built in code, so the holder keeps direct references to the title and the two
     * action texts.
     */
    class Holder(val row: LinearLayout, val title: TextView, val rename: TextView, val delete: TextView) : RecyclerView.ViewHolder(row)

    private val items: List<MediaItem> get() = viewModel.currentGroup.value?.items.orEmpty()

    /**
     * Builds a row text whose width share comes from its layout weight; the title gets weight 1 to
     * take the free space.
     */
    private fun text(context: Context, weight: Float) = TextView(context).apply {
        setPadding(16, 24, 16, 24)
        setTextColor(Color.WHITE)
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val holder = Holder(row, text(context, 1f), text(context, 0f).apply { setText(R.string.tools_rename) },
            text(context, 0f).apply { setText(R.string.tools_delete) })
        row.addView(holder.title)
        row.addView(holder.rename)
        row.addView(holder.delete)
        return holder
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val context = holder.row.context
        // The loading flag doubles as the selection-mode switch; only true counts, and null counts
        // as off.
        val selecting = viewModel.loading.value == true
        holder.title.text = "${item.title}.${item.extension}  ${item.sizeText(context)}"
        // A queued item is highlighted only in selection mode; outside it, leftovers in the queue
        // don't colour rows.
        val checked = selecting && viewModel.deleteQueue.value.orEmpty().contains(item)
        holder.title.setTextColor(if (checked) context.getColor(R.color.store_checked_color) else Color.WHITE)
        // Rename and delete are hidden while selecting, and delete always copies rename's
        // visibility.
        holder.rename.visibility = if (selecting) android.view.View.GONE else android.view.View.VISIBLE
        holder.delete.visibility = holder.rename.visibility
        holder.title.setOnClickListener {
            if (viewModel.loading.value == true) {
                toggle(item)
                // The payload is passed on, but with no payload-aware bind the whole row rebinds,
                // which restores its colour.
                notifyItemChanged(holder.bindingAdapterPosition, "1")
            } else {
                when {
                    item is ImageItem -> ImageDialog(context, item, null)
                    item.mediaType == 0 -> VideoDialog(context, item.path, item.title, item.duration, lifecycle, null)
                    else -> MusicDialog(item, context)
                }.show()
            }
        }
        holder.title.setOnLongClickListener {
            // Only the first long press turns selection mode on and queues its item; the full
            // rebind then hides every row's actions.
            if (viewModel.loading.value != true) {
                viewModel.loading.value = true
                toggle(item)
                notifyDataSetChanged()
            }
            // Consuming the long press every time stops a tap from following it, even in selection
            // mode.
            true
        }
        holder.rename.setOnClickListener {
            EditTextDialog(item.title, context, object : EditTextDialog.EditTextListener {
                override fun onCancel() {}

                override fun onConfirm(name: String) {
                    // The position is read at confirm time, after the dialog, so the callback gets
                    // the row's current index.
                    callback.renameItem(name, item, holder.bindingAdapterPosition)
                }
            }, R.string.fenvaro_filename, File(item.path).parent, item.extension, true).show()
        }
        holder.delete.setOnClickListener {
            DialogHelper.showConfirmDialog(context, context.getString(R.string.tools_delete) + "?", object : DialogHelper.ConfirmCallback {
                override fun onConfirm() {
                    // The callback both deletes and updates the list; this adapter does neither
                    // itself.
                    callback.deleteItem(item, holder.bindingAdapterPosition)
                }

                override fun onCancel() {}

                override fun onDismiss() {}
            })
        }
    }

    private fun toggle(item: MediaItem) {
        // An existing queue is changed in place and then assigned back, which still fires
        // observers; with [a], toggling a leaves [] and toggling b gives [a, b].
        val queue = viewModel.deleteQueue.value ?: mutableListOf()
        if (!queue.remove(item)) queue.add(item)
        viewModel.deleteQueue.value = queue
    }
}
