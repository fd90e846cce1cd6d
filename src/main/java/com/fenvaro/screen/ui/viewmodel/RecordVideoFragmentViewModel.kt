/*
 * Loads the device's videos on an IO coroutine, sorts them newest first and publishes them to
 * videoList without date headers. The selected videos are held in the shared SelectedVideos
 * object: this view model adds, removes, counts and clears them and turns them into a URI list.
 * selectionMode records whether the screen is in selection mode, and switching it off clears that
 * selection. Deletion runs on the main thread and reports a count through a callback.
 */
package com.fenvaro.screen.ui.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.player.SelectedVideos
import app.util2.AndroidUtils
import app.util2.SettingsManager
import com.fenvaro.screen.library.loader.RecordVideoLoader
import com.fenvaro.screen.library.mode.VideoInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import screen.ui.adapter.VideoListAdapter

class RecordVideoFragmentViewModel(application: Application) :
    AndroidViewModel(application) {
    val videoList = MutableLiveData<List<VideoInfo>>()

    val selectedVideo = MutableLiveData<VideoInfo>();
    val selectedDate = MutableLiveData<String>()
    val renameText = MutableLiveData<String>()
    private val selectionMode = MutableLiveData<Boolean>()
    val selectionLiveData: MutableLiveData<Boolean> get() = selectionMode
    val isSelectionMode get() = selectionMode.value ?: false

    fun loadData(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val loadVideos =
                RecordVideoLoader.getVideoList(context)
            // Sorts descending by lastModified. Lists with a single item skip the sort.
            if (loadVideos.size > 1)
                loadVideos.sortWith { ob1: VideoInfo, ob2: VideoInfo ->
                    ob2.lastModified.compareTo(
                        ob1.lastModified
                    )
                }
            videoList.postValue(loadVideos)
        }

    }

    fun deleteVideos(activity: Activity, uriList: List<Uri>, result: (count: Int) -> Unit) {
        // Starts at the number of URIs and goes down by one each time the delete callback runs.
        // result receives the counter's value when the loop finishes.
        var delTot = uriList.size
        AndroidUtils.isAndroidROrLater()
        GlobalScope.launch(Dispatchers.Main) {
            for (uri in uriList) {
                RecordVideoLoader.deleteMediaFile(activity, uri) {
                    delTot--
                }
            }
            result(delTot)
        }
    }

    fun removeVideos(resultData: List<VideoInfo>) {
        // Passes the whole list to SelectedVideos.selectAll.
        SelectedVideos.selectAll(resultData)
    }

    fun getVideoUris(): ArrayList<Uri> {
        val list = SelectedVideos.selectedVideos.value
        val data = ArrayList<Uri>()
        // If no selection list exists yet, an empty list is returned.
        list?.forEach { data.add(it.videoUri) }
        return data
    }

    fun updateFirstVideo(videoListAdapter: VideoListAdapter) {
        // Clears the selected flag of the adapter's first row and stores false under that video's
        // URI string in preferences. If the data is empty or its first item is not a VideoInfo,
        // the exception is caught and printed.
        try {
            (videoListAdapter.data[0] as VideoInfo).isSelected = false
            SettingsManager.setBooleanPreference((videoListAdapter.data[0] as VideoInfo).videoUri.toString(),false)
            // Redraws only position 0.
            videoListAdapter.notifyItemChanged(0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun toggleVideoSelection(videoInfo: VideoInfo) {
        // Chooses add or remove from the item's own isSelected flag.
        if (videoInfo.isSelected) {
            SelectedVideos.removeVideo(videoInfo)
        } else {
            SelectedVideos.addVideo(videoInfo)
        }
    }

    fun setSelectionMode(value: Boolean) {
        selectionMode.value = value
        // Switching selection mode off also clears the shared selection.
        if (!value) clearSelection()
    }

    fun clearSelection() {
        SelectedVideos.clearSelection()
    }

    fun getSelectedCount(): Int {
        return SelectedVideos.getSelectedCount()
    }
}
