/*
 * Lists a session's finished outputs from TranscodeState.results, reading that LiveData at bind
 * time, and gives each row three gestures. Tap and long press use click listeners. The share icon
 * drawn at the row's end is hit-tested in a touch listener, which sees each event before the click
 * handling does.
 */
package adapter

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.audiotool.commonlib.utils.ShareUtil
import com.fenvaro.videotoolbase.data.ImageItem
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.ui.dialog.ImageDialog
import com.fenvaro.videotoolui.ui.dialog.MsgDialog
import com.fenvaro.videotoolui.ui.dialog.MusicDialog
import com.fenvaro.videotoolui.ui.dialog.VideoDialog
import viewmodel.TranscodeState

/**
 * The saved results: a tap previews one (music, video or picture dialog), a long press shows its
 * details, and its share line hands it to another app.
 */
class MediaSavedAdapter(private val state: TranscodeState, private val lifecycle: Lifecycle) :
    RecyclerView.Adapter<ChoiceRowsAdapter.Holder>() {
    /**
     * Read anew on each call, so the row count changes only after the adapter is notified.
     */
    private val items: List<MediaItem> get() = state.results.value.orEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChoiceRowsAdapter.Holder(TextView(parent.context).apply {
        setPadding(16, 24, 16, 24)
        setTextColor(Color.WHITE)
    })

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ChoiceRowsAdapter.Holder, position: Int) {
        val item = items[position]
        val context = holder.text.context
        // The label joins title, extension and a size text that the item formats with the context.
        holder.text.text = "${item.title}.${item.extension}  ${item.sizeText(context)}"
        holder.text.setOnClickListener {
            // The order of the checks matters: image items go first; mediaType 0 then counts as
            // video, and every other type opens the music dialog.
            when {
                item is ImageItem -> ImageDialog(context, item, null)
                item.mediaType == 0 -> VideoDialog(context, item.path, item.title, item.duration, lifecycle, null)
                else -> MusicDialog(item, context)
            }.show()
        }
        holder.text.setOnLongClickListener {
            // Returning true consumes the long press, so no tap preview follows it.
            MsgDialog(item, context).show()
            true
        }
        holder.text.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_share, 0)
        // The share hit area spans 96 pixels before the end padding; with width 1080 and
        // paddingEnd 16, a release at x above 968 shares. Returning true on that release stops the
        // click, and every other event returns false so tap and long press still work.
        holder.text.setOnTouchListener { v, e ->
            if (e.action == android.view.MotionEvent.ACTION_UP && e.x > v.width - v.paddingEnd - 96) {
                ShareUtil.shareToApp(context, item.uri, item.mime, ShareUtil.ShareApp.def, item.title)
                true
            } else false
        }
    }
}
