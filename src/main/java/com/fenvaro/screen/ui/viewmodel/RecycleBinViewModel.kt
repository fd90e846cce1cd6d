package com.fenvaro.screen.ui.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenvaro.screen.library.mode.MediaItem as BaseMedia
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.MediaTitle
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.ui.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import media.MediaDeleter
import helper.SelectedMediaManager

class RecycleBinViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        /** Counts set by [loadData]; used by [isAllSelected]. */
        var videoCount = 0
        var imageCount = 0
    }

    val mediaList = MutableLiveData<List<BaseMedia>>()

    /** Whether selection mode is on. */
    val selectionMode = MutableLiveData(false)

    /**
     * Builds one flat list: a titled image section and then a titled video section. A section and
     * its title are left out when its count is zero. The result is posted, so observers see it on
     * the main thread.
     */
    fun loadData(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val recycleBinVideos = ArrayList<VideoInfo>()
            MediaDeleter.loadVideos(context).forEach { recycleBinVideos.add(it) }

            val recycleBinImages = ArrayList<ImageInfo>()
            MediaDeleter.loadImages(context).forEach { recycleBinImages.add(it) }

            val combined = ArrayList<BaseMedia>()

            imageCount = recycleBinImages.size
            if (imageCount > 0) {
                combined.add(MediaTitle("${context.resources.getString(R.string.nav_picture_title)} ($imageCount)"))
                combined.addAll(recycleBinImages)
            }

            videoCount = recycleBinVideos.size
            if (videoCount > 0) {
                combined.add(MediaTitle("${context.resources.getString(R.string.nav_video_title)} ($videoCount)"))
                combined.addAll(recycleBinVideos)
            }

            mediaList.postValue(combined)
        }
    }

    fun getSelectedCount(): Int = SelectedMediaManager.selectedCount()

    /** True when the selected count equals the number of loaded items. */
    fun isAllSelected(): Boolean = videoCount + imageCount == SelectedMediaManager.selectedCount()

    fun isSelectionMode(): Boolean = selectionMode.value ?: false

    fun setSelectionMode(enabled: Boolean) {
        selectionMode.value = enabled
        if (!enabled) SelectedMediaManager.clear()
    }

    fun setSelectedItems(items: List<BaseMedia>) = SelectedMediaManager.setAll(items)

    fun clearSelection() = SelectedMediaManager.clear()

    fun toggleSelection(item: BaseMedia) {
        if (SelectedMediaManager.isSelected(item)) SelectedMediaManager.deselect(item)
        else SelectedMediaManager.select(item)
    }

    /**
     * Restores the selected videos and images from the bin, clears the selection and then calls [callback].
     */
    fun restoreSelected(context: Context, callback: () -> Unit) {
        // Videos pass type 2 and images pass type 1 to the deleter. The selection is cleared only
        // after every file call has returned.
        SelectedMediaManager.getVideos().forEach { MediaDeleter.setTrashed(context, it.path, 2, false) }
        SelectedMediaManager.getImages().forEach { MediaDeleter.setTrashed(context, it.imagePath, 1, false) }
        SelectedMediaManager.clear()
        callback()
    }

    /** Passes the uris of every loaded item to [callback], then clears the selection and the list. */
    fun deleteSelected(callback: (MutableList<Uri>) -> Unit) {
        // Every loaded video and image uri is collected, whatever is selected. Title rows yield
        // null and are dropped. An unset list gives an empty list.
        val selectedPaths = mediaList.value
            ?.mapNotNull {
                when (it) {
                    is VideoInfo -> it.videoUri
                    is ImageInfo -> it.imageUri
                    else -> null
                }
            }
            ?.toMutableList() ?: ArrayList()

        callback(selectedPaths)
        SelectedMediaManager.clear()
        // This assigns the value directly, so it must be called on the main thread.
        mediaList.value = ArrayList()
    }

    /** Passes the uris of the selected images and videos to [callback] and clears the selection. */
    fun deleteAll(callback: (MutableList<Uri>) -> Unit) {
        val paths = (SelectedMediaManager.getImages().map { it.imageUri } +
                SelectedMediaManager.getVideos().map { it.videoUri }).toMutableList()
        callback(paths)
        SelectedMediaManager.clear()
    }
}
