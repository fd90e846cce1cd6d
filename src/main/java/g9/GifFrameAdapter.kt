/*
 * Lists fixed frame rates as plain text rows and writes the tapped rate into the shared state's
 * frameCount. The highlight always follows that value.
 */
package g9

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import viewmodel.TranscodeState

/** The GIF frame rates to choose from; the chosen one is the session's frameCount. */
class GifFrameAdapter(private val state: TranscodeState) : RecyclerView.Adapter<GifFrameAdapter.Holder>() {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val rates = listOf(5, 8, 10, 12, 15, 20)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        gravity = Gravity.CENTER
        /**
         * setPadding takes pixels, so 16 is not scaled by density.
         */
        setPadding(16, 16, 16, 16)
    })

    override fun getItemCount() = rates.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val rate = rates[position]
        // A row is highlighted only when frameCount equals its rate; a value outside the list
        // highlights nothing.
        val chosen = state.frameCount.value == rate
        holder.text.text = "$rate fps"
        holder.text.setTextColor(if (chosen) Color.YELLOW else Color.WHITE)
        holder.text.setOnClickListener {
            state.frameCount.value = rate
            // Rebinding every row clears the old highlight and draws the new one.
            notifyDataSetChanged()
        }
    }
}
