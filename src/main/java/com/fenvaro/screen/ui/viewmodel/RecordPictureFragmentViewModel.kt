/*
 * Loads the device's images on an IO coroutine, sorts them newest first and publishes one flat
 * list to imageList in which a MediaTitle header comes before each run of images with the same
 * formatted day. The selected images are held in the shared ImageSelectionManager, not here: this
 * view model adds, removes, counts and clears them and turns them into a URI list. selectionMode
 * records whether the screen is in selection mode, and switching it off also clears the shared
 * selection.
 */
package com.fenvaro.screen.ui.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.player.ImageSelectionManager
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.MediaItem
import com.fenvaro.screen.library.mode.MediaTitle
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RecordPictureFragmentViewModel(application: Application) :
    AndroidViewModel(application) {
    val imageList = MutableLiveData<List<MediaItem>>()

    private val selectedImage = MutableLiveData<ImageInfo>();
    private val selectionMode = MutableLiveData<Boolean>()
    val selectionLiveData: MutableLiveData<Boolean> get() = selectionMode
    /**
     * Reads as false until a value has been set.
     */
    val isSelectionMode get() = selectionMode.value ?: false
    /**
     * Holds the header label of the last group while loadData runs. It is reset at the start of
     * each load so the first image always gets a header.
     */
    var selectedDate: String? = null

    fun loadData(context: Context) {
        selectedDate = null
        viewModelScope.launch(Dispatchers.IO) {
            val tempList =
                RecordVideoLoader.getImageList(context)
            // Sorts descending by lastModified so the newest images come first. Lists of zero or
            // one item are left as they are.
            if (tempList.size > 1)
                tempList.sortWith { ob1: ImageInfo, ob2: ImageInfo ->
                    ob2.lastModified.compareTo(
                        ob1.lastModified
                    )
                }
            val resultList = arrayListOf<MediaItem>()
            for (item in tempList) {
                // Timestamps shorter than 11 digits are in seconds and get scaled to milliseconds
                val date = SimpleDateFormat(
                    "MMM dd,yyyy",
                    Locale.getDefault()
                ).format(if (item.lastModified.toString().length < 11) item.lastModified * 1000 else item.lastModified)
                // Adds a header only when the day label changes. Images taken on two days give
                // [title A, a1, a2, title B, b1], which depends on the newest-first sort above.
                if (date != selectedDate) {
                    selectedDate = date
                    resultList.add(MediaTitle(date))
                }
                resultList.add(item)
            }
            // Uses postValue because this runs on the IO dispatcher and not on the main thread.
            imageList.postValue(resultList)
        }

    }

    fun deleteVideos(activity: Activity, uriList: List<Uri>, result: (count: Int) -> Unit) {
        // Starts at the number of URIs and goes down by one each time the delete callback runs.
        // result receives the value the counter has when the loop ends.
        var delTot = uriList.size
        GlobalScope.launch(Dispatchers.Main) {
            for (uri in uriList) {
                RecordVideoLoader.deleteMediaFile(activity, uri) {
                    delTot--
                }
            }
            result(delTot)
        }
    }

    fun toggleSelectAll(resultData: List<ImageInfo>) {
        ImageSelectionManager.toggleSelectAll(resultData)
    }

    fun getImageUris(): ArrayList<Uri> {
        val list = ImageSelectionManager.getSelectedImages().value
        val data = ArrayList<Uri>()
        // If the manager holds no list yet, an empty list is returned.
        list?.forEach { data.add(it.imageUri) }
        return data
    }

    fun toggleImageSelection(imageInfo: ImageInfo) {
        // Chooses add or remove from the item's own isSelected flag, not from what the manager
        // already holds.
        if (imageInfo.isSelected) {
            ImageSelectionManager.removeImage(imageInfo)
        } else {
            ImageSelectionManager.addImage(imageInfo)
        }
    }

    fun setSelectionMode(value: Boolean) {
        selectionMode.value = value
        // Leaving selection mode empties the shared selection, so no stale picks remain on the
        // next entry.
        if (!value) clearSelection()
    }

    fun clearSelection() {
        ImageSelectionManager.clearSelection()
    }

    fun getSelectedCount(): Int {
        return ImageSelectionManager.getSelectedCount()
    }
}
