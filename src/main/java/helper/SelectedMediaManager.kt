/*
 * Keeps one process-wide selection split into an image list and a video list, plus flags for
 * whether each group is shown unfolded. select ignores items that are neither ImageInfo nor
 * VideoInfo. The getters return new lists, so callers cannot change the selection through them.
 */
package helper

import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.MediaItem
import com.fenvaro.screen.library.mode.VideoInfo

/**
 * The recycle bin's selection of images and videos, and whether its image and video groups are
 * unfolded. Section titles are never selected.
 */
object SelectedMediaManager {

    var isImageExpanded = true
    var isVideoExpanded = true

    private val images = ArrayList<ImageInfo>()
    private val videos = ArrayList<VideoInfo>()

    fun select(item: MediaItem) {
        // Duplicates are refused, so each item appears at most once and selectedCount counts
        // distinct items; membership is tested with equals.
        if (isSelected(item)) return
        when (item) {
            is ImageInfo -> images.add(item)
            is VideoInfo -> videos.add(item)
        }
    }

    fun deselect(item: MediaItem) {
        // Both lists are tried; an item only ever sits in the list of its own type, so at most one
        // removal takes effect.
        images.remove(item)
        videos.remove(item)
    }

    fun isSelected(item: MediaItem): Boolean = item in images || item in videos

    /** Selects exactly the images and videos of [items]. */
    fun setAll(items: List<MediaItem>) {
        // Clearing first drops any earlier picks; an item listed twice in items is still selected
        // once.
        clear()
        items.forEach { select(it) }
    }

    fun clear() {
        images.clear()
        videos.clear()
    }

    fun selectedCount(): Int = images.size + videos.size

    fun getImages(): List<ImageInfo> = ArrayList(images)

    fun getVideos(): List<VideoInfo> = ArrayList(videos)

    fun hasSelectedImage(): Boolean = images.isNotEmpty()

    fun hasSelectedVideo(): Boolean = videos.isNotEmpty()
}
