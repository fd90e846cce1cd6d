/*
 * Loads the device's videos or audio from the media store on the IO dispatcher and publishes them
 * grouped by parent folder, with an all-media group first. Results are applied on the main thread.
 * There a load for a type no longer current is dropped, and the folder being viewed is kept when
 * it still exists. search filters the last applied list off the main thread.
 */
package com.fenvaro.videotoolbase.data

import android.app.Application
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

/** The device's videos or audio grouped by folder ("arts"), with the picker's selection. */
class MediaExploreViewModel(application: Application) : AndroidViewModel(application) {
    /** A folder and its media; the first art is all media. */
    class Art(val path: String, val mediaList: List<MediaItem>)

    val arts = MutableLiveData<List<Art>>(emptyList())
    val currentArt = MutableLiveData<Art>()
    val selectedMediaList = MutableLiveData<MutableList<MediaItem>>(mutableListOf())
    val isMultiSelect = MutableLiveData(true)

    var allMediaList: List<MediaItem> = emptyList()
        private set

    /** All media by path. */
    var mediaMap: Map<String, MediaItem> = emptyMap()
        private set

    /** 0 videos, 1 audio. */
    private var mediaType = 0

    fun setMediaType(type: Int) {
        // Only an actual change of type reloads. Because the type starts at 0, the first video
        // load needs an explicit loadMedia call.
        if (mediaType != type) {
            mediaType = type
            loadMedia()
        }
    }

    fun loadMedia() {
        // The type is captured so that the later main-thread check compares this load's type with
        // the type current when it finishes.
        val type = mediaType
        viewModelScope.launch(Dispatchers.IO) {
            val uri = if (type == 1) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val all = MediaHelper.queryMedia(getApplication<Application>().contentResolver, uri, null).orEmpty()
            // The group at index 0 always holds every item under the path "", so groups[0] exists
            // even when nothing was found.
            val groups = listOf(Art("", all)) + all.groupBy { File(it.path).parent.orEmpty() }.map { (dir, list) -> Art(dir, list) }
            withContext(Dispatchers.Main) {
                // A load of the other type that ends late (one started before setMediaType) is dropped.
                if (type != mediaType) return@withContext
                allMediaList = all
                mediaMap = all.associateBy { it.path }
                arts.value = groups
                // A null current art matches no group, so the first load and a vanished folder
                // both fall back to all media.
                currentArt.value = groups.firstOrNull { it.path == currentArt.value?.path } ?: groups[0]
            }
        }
    }

    /** The media whose title holds every word of [keywords], ignoring case. */
    suspend fun search(keywords: String): List<MediaItem> = withContext(Dispatchers.Default) {
        // The query is split on single spaces and blanks are dropped: "  Live  song" gives [live,
        // song]. An empty query gives no words, all() over no words is true, and every item
        // matches.
        val words = keywords.lowercase(Locale.ROOT).split(' ').filter { it.isNotBlank() }
        allMediaList.filter { item -> words.all { item.title.lowercase(Locale.ROOT).contains(it) } }
    }
}
