/*
 * Holds the state for an audio clip screen and builds a waveform image of the selected media item
 * in the background. loadWaveImage cancels any earlier job and derives a cache PNG path from the
 * item. It then hands a loader lambda to the range view. When the view runs that loader, the image
 * is generated on the IO dispatcher, and loading and waveJob are reset on the main thread.
 */
package com.fenvaro.videotoolui.ui.viewmodels

import android.app.Application
import android.app.Dialog
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenvaro.timeline.rangeview.RangeSingleThumbView
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.transition.MediaTransitionHelper
import permission.PermissionRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioClipViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var permissionsFlow: PermissionRequest
    val mediaItemData = MutableLiveData<MediaItem>()
    val loading = MutableLiveData<Boolean>(false)
    private var waveJob: Job? = null
    var dialog: Dialog? = null

    override fun onCleared() {
        cancelWaveJob()
    }

    fun loadWaveImage(
        rangeView: RangeSingleThumbView,
        color: String,
        isLock: () -> Unit,
    ) {
        cancelWaveJob()
        // With no item set, it returns at once; the cancel above has still reset loading.
        val mediaItem = mediaItemData.value ?: return
        // The cache file name is derived from the item's identifying fields.
        val out =
            Config.getCacheDirPath(getApplication()) + File.separator + (mediaItem.path + mediaItem.displayName + mediaItem.duration).hashCode() + ".png"
        // This block runs only when setupThumb invokes it, and reload lets the view show the
        // written file.
        rangeView.setupThumb(out) { reload ->
            loading.value = true
            waveJob = viewModelScope.launch(Dispatchers.IO) {
                // A null result means no image was produced, so reload is skipped.
                val fileName = MediaTransitionHelper.generateWaveImage(
                    context = getApplication(),
                    audioPath = mediaItem.path,
                    out = out,
                    color = color,
                    callback = { launchThumbnail(isLock) },
                )
                // LiveData.value may only be set on the main thread, so the job switches back
                // before touching loading.
                withContext(Dispatchers.Main) {
                    loading.value = false
                    waveJob = null
                    if (fileName != null) {
                        reload()
                    }
                }
            }
        }
    }

    fun cancelWaveJob() {
        // This assigns value directly, so callers must be on the main thread.
        loading.value = false
        waveJob?.cancel()
        waveJob = null
    }

    private fun launchThumbnail(isLock: () -> Unit) {
        // Moves the isLock call from the IO worker to the main thread.
        viewModelScope.launch(
            Dispatchers.Main
        ) {
            isLock()
        }
    }
}
