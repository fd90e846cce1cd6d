/*
 * Edits the item list of a RecyclerView's DeviceAdapter in place and sends the matching change
 * notification after each edit. Membership is decided by CastDevice equality, that is, by
 * deviceId.
 */
package extension

import adapter.DeviceAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import device.CastDevice

/** The renderer lists of a DeviceAdapter; a renderer stands once in a list. */
object DeviceListUtils {
    /**
     * The cast throws when the list's adapter is not a DeviceAdapter.
     */
    private fun adapter(list: RecyclerView) = list.adapter as DeviceAdapter

    /**
     * Creates a new manager on every call; nothing here attaches it to the list.
     */
    fun linearLayoutManager(list: RecyclerView): LinearLayoutManager = LinearLayoutManager(list.context)

    fun addItem(list: RecyclerView, device: CastDevice) {
        // Appends by inserting at the current size.
        addItemAt(list, adapter(list).items.size, device)
    }

    fun addItemAt(list: RecyclerView, index: Int, device: CastDevice) {
        val adapter = adapter(list)
        // A renderer already listed with the same deviceId is ignored, even if its names changed.
        if (adapter.items.contains(device)) return
        // index must lie in 0..size, otherwise add throws.
        adapter.items.add(index, device)
        adapter.notifyItemInserted(index)
    }

    fun removeItem(list: RecyclerView, device: CastDevice) {
        val adapter = adapter(list)
        val index = adapter.items.indexOf(device)
        // A device not in the list is ignored.
        if (index < 0) return
        adapter.items.removeAt(index)
        adapter.notifyItemRemoved(index)
    }

    fun clearItems(list: RecyclerView) {
        val adapter = adapter(list)
        adapter.items.clear()
        // Every row goes, so a full refresh is sent.
        adapter.notifyDataSetChanged()
    }

    fun itemCount(list: RecyclerView): Int = adapter(list).items.size
}
