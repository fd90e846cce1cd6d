/*
 * A grid adapter that mixes title rows and image cells in one list and picks the layout by item
 * type. convert sends each row to bindTitle or bindImage by view type. Image cells load through
 * the shared Glide RequestManager and then show selection state from the view model's mode and
 * ImageSelectionManager. setTheme stores the theme and rebinds every row.
 */
package screen.ui.adapter

import android.content.Context
import android.widget.CheckBox
import android.widget.ImageView
import app.player.ImageSelectionManager
import com.bumptech.glide.RequestManager
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.MediaItem
import com.fenvaro.screen.library.mode.MediaTitle
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.viewmodel.RecordPictureFragmentViewModel

class MediaListAdapter(
    private val viewModel: RecordPictureFragmentViewModel,
    private val mContext: Context,
    private val requestBuilder: RequestManager,
    private val itemSize: Int,
    private var theme: Int,
    listMedia: MutableList<MediaItem>?,
) : BaseMultiItemQuickAdapter<MediaItem, BaseViewHolder>(listMedia) {


    companion object {
        const val TITLE = 0
        const val IMAGE = 1
    }

    init {
        addItemType(TITLE, R.layout.tv_grid_item_title)
        addItemType(IMAGE, R.layout.item_image)
        addChildClickViewIds(R.id.detail_layout)
        addChildClickViewIds(R.id.float_camera_permission_dialog_cl_root)
    }

    override fun convert(holder: BaseViewHolder, item: MediaItem) {
        when (holder.itemViewType) {
            // The casts require TITLE rows to be MediaTitle and IMAGE rows to be ImageInfo; a
            // mismatch throws ClassCastException.
            TITLE -> bindTitle(holder, item as MediaTitle)
            IMAGE -> bindImage(holder, item as ImageInfo)
        }
    }

    private fun bindTitle(holder: BaseViewHolder, item: MediaTitle) {
        holder.setText(R.id.item_title, item.getTitle())
        // Theme value 2 gets black title text, and any other value uses the black-theme big-text
        // color.
        if (theme == 2) {
            holder.setTextColor(
                R.id.item_title,
                context.resources.getColor(R.color.black)
            )
        } else {
            holder.setTextColor(
                R.id.item_title,
                context.resources.getColor(R.color.black_theme_big_text)
            )
        }
    }

    private fun bindImage(holder: BaseViewHolder, item: ImageInfo) {
        val iv = holder.getView<ImageView>(R.id.item_iv)
        // override(itemSize) asks for itemSize on both sides, so the image is decoded square and
        // centre-cropped; saved_bg shows while loading.
        requestBuilder.load(item.imageUri).override(itemSize).centerCrop().placeholder(R.mipmap.saved_bg).into(iv)
        bindSelection(holder, item)
    }

    private fun bindSelection(holder: BaseViewHolder, item: ImageInfo) {
        // In selection mode both the checkbox and the detail icon show; otherwise both are gone
        // and take no layout space.
        if (viewModel.isSelectionMode) {
            holder.setVisible(R.id.ivCheck, true)
            holder.setVisible(R.id.detail_iv, true)
        } else {
            holder.setGone(R.id.ivCheck, true)
            holder.setGone(R.id.detail_iv, true)
        }
        // The checked state is set on every bind, so a reused holder never keeps the previous
        // item's check.
        holder.getView<CheckBox>(R.id.ivCheck).isChecked = ImageSelectionManager.isSelected(item)
    }
    /**
     * Keeps only ImageInfo entries in list order and drops title rows; empty data gives an empty
     * list.
     */
    fun getImageItems(): List<ImageInfo> {
        val imageItems = mutableListOf<ImageInfo>()
        for (item in data) {
            if (item is ImageInfo) {
                imageItems.add(item as ImageInfo)
            }
        }
        return imageItems
    }

    fun setTheme(theme: Int) {
        this.theme = theme
        notifyDataSetChanged()
    }


}
