/*
 * Binds each VideoInfo row: a cleaned-up title, formatted duration and size, theme colors, a
 * thumbnail, either the more button or a checkbox depending on selection mode, and a new badge.
 * convert runs these steps in order for every row, and setTheme stores the theme and rebinds all
 * rows. Clicks on the more button and on itemView go to the child click listener.
 */
package screen.ui.adapter

import android.widget.CheckBox
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import app.player.DrawableUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.formatElapsedTime
import com.fenvaro.screen.ui.utils.formatFileSize
import com.fenvaro.screen.ui.utils.loadImageDp
import com.fenvaro.screen.ui.viewmodel.RecordVideoFragmentViewModel

class VideoListAdapter(
    private val viewModel: RecordVideoFragmentViewModel,
    layoutId: Int,
    private var theme: Int,
    videoInfoList: MutableList<VideoInfo>?,
) : BaseQuickAdapter<VideoInfo, BaseViewHolder>(layoutId, videoInfoList) {

    init {
        addChildClickViewIds(R.id.ivMore)
        addChildClickViewIds(R.id.itemView)
    }

    override fun convert(holder: BaseViewHolder, item: VideoInfo) {
        // 1) Title: remove ".mp4" and a trailing "_" from the file name
        var name = item.fileName
        // replace removes every ".mp4" in the name, not only a suffix; for example "a.mp4_"
        // becomes "a_" and then "a" after the trailing underscore is cut.
        name = name.replace(".mp4", "")
        // The name must be non-empty here: for an empty name lastIndex is -1 and substring throws.
        val lastCharacter = name.substring(name.lastIndex)
        if (lastCharacter == "_") {
            name = name.substring(0, name.lastIndex)
        }
        holder.setText(R.id.tvVideoTitle, name)

        // 2) Duration, size and an empty resolution
        holder.setText(R.id.tvTime, item.duration.formatElapsedTime())
        holder.setText(R.id.tvVideoSize, item.size.formatFileSize())
        holder.setText(R.id.tvVideoResolution, "")

        // 3) UI rendering based on theme (icons and text colors)
        val icon = ResourcesCompat.getDrawable(context.resources, R.mipmap.home_ic_more, null)
        // Theme 2 uses the app title and subtitle colors with the white checkbox selector; any
        // other value uses the black-theme palette and selector.
        if (theme == 2) {
            holder.setTextColor(R.id.tvVideoTitle, context.resources.getColor(R.color.app_title_color))
            holder.setTextColor(R.id.tvTime, context.resources.getColor(R.color.app_sub_title_color))
            holder.setTextColor(R.id.tvVideoSize, context.resources.getColor(R.color.app_sub_title_color))
            holder.setTextColor(R.id.tvVideoResolution, context.resources.getColor(R.color.app_sub_title_color))
            holder.setBackgroundColor(R.id.itemLine, context.resources.getColor(R.color.item_video_line_color))
            holder.setImageDrawable(
                R.id.ivMore,
                DrawableUtils.tint(icon, context.resources.getColor(R.color.white_theme_item_more))
            )
            holder.setBackgroundResource(R.id.ivCheck, R.drawable.theme_white_checkbox_selector)
        } else {
            holder.setTextColor(
                R.id.tvVideoTitle,
                context.resources.getColor(R.color.black_theme_big_text)
            )
            holder.setTextColor(
                R.id.tvTime,
                context.resources.getColor(R.color.black_theme_small_text)
            )
            holder.setTextColor(
                R.id.tvVideoSize,
                context.resources.getColor(R.color.black_theme_small_text)
            )
            holder.setTextColor(
                R.id.tvVideoResolution,
                context.resources.getColor(R.color.black_theme_small_text)
            )
            holder.setBackgroundColor(
                R.id.itemLine,
                context.resources.getColor(R.color.black_theme_divider)
            )
            holder.setImageDrawable(
                R.id.ivMore,
                DrawableUtils.tint(icon, context.resources.getColor(R.color.black_theme_icon))
            )
            holder.setBackgroundResource(R.id.ivCheck, R.drawable.theme_black_checkbox_selector)

        }
        bindThumbnail(holder, item)
        bindMoreOrCheck(holder, item)
        bindNewBadge(holder, item)
    }

    private fun bindThumbnail(holder: BaseViewHolder, item: VideoInfo) {
        // Passes the video uri, the gradient placeholder drawable and the sizes 120 and 70 to
        // loadImageDp.
        holder.getView<ImageView>(R.id.ivThumbnail).loadImageDp(
            context,
            item.uri,
            R.drawable.video_default_thumbnail_gradient_shape,
            120,
            70
        )
    }

    private fun bindMoreOrCheck(holder: BaseViewHolder, item: VideoInfo) {
        // Selection mode swaps the more button for the checkbox; setGone hides the other view
        // without keeping its space.
        if (viewModel.isSelectionMode) {
            holder.setGone(R.id.ivMore, true)
            holder.setVisible(R.id.ivCheck, true)
        } else {
            holder.setVisible(R.id.ivMore, true)
            holder.setGone(R.id.ivCheck, true)
        }
        // The checked state comes from the item and is set on every bind, so reused rows don't
        // keep an old check.
        holder.getView<CheckBox>(R.id.ivCheck).isChecked = item.isSelected
    }

    private fun bindNewBadge(holder: BaseViewHolder, item: VideoInfo) {
        // When isNew is false, setVisible makes the badge invisible but it still takes layout
        // space, unlike setGone.
        holder.setVisible(R.id.tvNew, item.isNew)
    }

    fun setTheme(theme: Int) {
        this.theme = theme
        // Every row is rebound because colors, icons and the checkbox selector are chosen inside
        // convert.
        notifyDataSetChanged()
    }
}
