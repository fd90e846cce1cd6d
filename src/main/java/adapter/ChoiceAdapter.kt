/*
 * Feeds string items to a spinner through the platform array adapter, and passes each drop-down
 * row to a callback after the base class has built or reused it.
 */
package adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

/** Text rows of a spinner; [onRow] may restyle each drop-down row (position, row view). */
class ChoiceAdapter(
    context: Context,
    resource: Int,
    items: List<String>,
    private val onRow: (Int, View) -> Unit,
) : ArrayAdapter<String>(context, resource, items) {
    /**
     * Only drop-down rows go through onRow; the closed spinner's own view comes from the base
     * getView unchanged.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        super.getDropDownView(position, convertView, parent).also { onRow(position, it) }
}
