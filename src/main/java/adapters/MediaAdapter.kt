/*
 * Binds a recycle bin grid that mixes section titles with image and video cells, using one layout
 * for titles and one for media. Folding reads two flags in SelectedMediaManager: collapsed cells
 * stay in the list but get zero height. Selection mode comes from the view model and checked state
 * from SelectedMediaManager; a payload rebind refreshes only the check mark and detail button.
 */
package adapters

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.MediaItem
import com.fenvaro.screen.library.mode.MediaTitle
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.viewmodel.RecycleBinViewModel
import helper.SelectedMediaManager

/**
 * The recycle bin's grid: section titles (view type 0) that fold their group, images (1) and
 * videos (2) with a check mark in selection mode. [theme] 2 is the light palette.
 */
class MediaAdapter(
    private val viewModel: RecycleBinViewModel,
    private val glide: RequestManager,
    private val itemWidth: Int,
    private val theme: Int,
    list: List<MediaItem>?,
) : BaseQuickAdapter<MediaItem, BaseViewHolder>(0, list?.toMutableList()) {

    init {
        // These views report taps through the base adapter's child click listener rather than the
        // row click.
        addChildClickViewIds(R.id.item_fold, R.id.detail_layout, R.id.float_camera_permission_dialog_cl_root)
    }

    /**
     * Anything that is neither image nor video, including MediaTitle, is treated as a title row.
     */
    override fun getDefItemViewType(position: Int): Int = when (data[position]) {
        is ImageInfo -> 1
        is VideoInfo -> 2
        else -> 0
    }

    /**
     * The layout resource passed to the base constructor is 0 because this method picks the layout
     * per view type.
     */
    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        createBaseViewHolder(parent, if (viewType == 0) R.layout.item_recycle_title else R.layout.item_recycle_media)

    fun getImageList(): List<ImageInfo> = data.filterIsInstance<ImageInfo>()

    override fun convert(holder: BaseViewHolder, item: MediaItem) {
        if (item is MediaTitle) {
            // A title shows the fold state of the row just below it; header rows are subtracted to
            // get the data index. A title at index 0 followed by an image uses the image flag, and
            // a title with nothing below counts as expanded.
            val expanded = isExpanded(data.getOrNull(holder.layoutPosition - headerLayoutCount + 1))
            holder.setText(R.id.tv_media_title, item.getTitle())
                .setTextColor(R.id.tv_media_title, if (theme == 2) Color.BLACK else Color.WHITE)
                .setImageResource(R.id.item_fold, if (expanded) R.drawable.ic_up else R.drawable.ic_down)
            return
        }
        // Collapsing sets the height to 0 rather than removing the item; expanded cells are
        // itemWidth tall, which makes them square.
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
            height = if (isExpanded(item)) itemWidth else 0
        }
        // Any media row that is not a video is cast to ImageInfo for its uri.
        val uri = if (item is VideoInfo) item.videoUri else (item as ImageInfo).imageUri
        glide.load(uri).into(holder.getView<ImageView>(R.id.iv_media_thumb))
        holder.setGone(R.id.tv_media_duration, item !is VideoInfo)
        if (item is VideoInfo) {
            // The duration is in milliseconds; 125000 gives 125 seconds and shows "02:05".
            val seconds = item.duration / 1000
            holder.setText(R.id.tv_media_duration, "%02d:%02d".format(seconds / 60, seconds % 60))
        }
        bindCheck(holder, item)
    }

    override fun convert(holder: BaseViewHolder, item: MediaItem, payloads: List<Any>) {
        // Payload rebinds redraw only the check state, and title rows ignore them.
        if (item !is MediaTitle) bindCheck(holder, item)
    }

    private fun bindCheck(holder: BaseViewHolder, item: MediaItem) {
        val selecting = viewModel.isSelectionMode()
        holder.setVisible(R.id.iv_media_check, selecting)
            .setImageResource(
                R.id.iv_media_check,
                if (SelectedMediaManager.isSelected(item)) R.drawable.home_ic1_select else R.drawable.home_ic1_unselect
            )
        // The detail button shows only for images, and only in selection mode.
        holder.getView<View>(R.id.detail_layout).visibility =
            if (selecting && item is ImageInfo) View.VISIBLE else View.GONE
    }

    private fun isExpanded(item: MediaItem?): Boolean = when (item) {
        is ImageInfo -> SelectedMediaManager.isImageExpanded
        is VideoInfo -> SelectedMediaManager.isVideoExpanded
        else -> true
    }
}
