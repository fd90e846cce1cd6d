/*
 * Shows renderer devices from a public list, inflating one layout per row and leaving all filling
 * of child views to the screen's bind function.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import device.CastDevice

/** Rows of renderers, each bound by the screen's bind function. */
class DeviceAdapter(
    private val layoutRes: Int,
    private val bind: (View, CastDevice, Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Callers fill this list directly and must then notify the adapter themselves; nothing here
     * signals a change.
     */
    val items = ArrayList<CastDevice>()

    /**
     * The holder keeps no view references, so bind must look up the row's child views itself on
     * every call.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bind(holder.itemView, items[position], position)
    }

    override fun getItemCount(): Int = items.size
}
