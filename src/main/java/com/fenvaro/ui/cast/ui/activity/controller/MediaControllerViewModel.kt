/*
 * Connects a cast controller screen to the shared control held by CastControlManager. Screen
 * actions are forwarded to that control, and callbacks registered in initControl push device
 * events into LiveData fields that the screen observes. Each forwarding method does nothing while
 * CastControlManager.control is null. Both stopCast and onCleared release the manager whether the
 * stop succeeds or fails.
 */
package com.fenvaro.ui.cast.ui.activity.controller

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenvaro.cast_component.data.enums.TransportState
import com.fenvaro.ui.cast.data.bean.MediaBean
import com.fenvaro.ui.cast.manager.CastControlManager
import kotlinx.coroutines.launch
import media.CastMediaManager

class MediaControllerViewModel(application: Application) : AndroidViewModel(application) {

    val loading: MutableLiveData<Boolean?> = MutableLiveData()
    val playing: MutableLiveData<Boolean?> = MutableLiveData()
    val mediaBean: MutableLiveData<MediaBean?> = MutableLiveData()
    val finished: MutableLiveData<Boolean?> = MutableLiveData()
    /**
     * Holds a two-element array of position and duration, in that order, as reported by the
     * progress callback.
     */
    val progress: MutableLiveData<Array<Int>?> = MutableLiveData()
    val controlsEnabled: MutableLiveData<Boolean?> = MutableLiveData()
    /**
     * Set to 0 after stopCast finishes and to 1 when the end callback fires.
     */
    val castState: MutableLiveData<Int?> = MutableLiveData()
    val errorMessage: MutableLiveData<String?> = MutableLiveData()

    /**
     * Read by the transport callback to decide whether to reset progress; the ready callback sets
     * it back to false.
     */
    private var stopping: Boolean = false

    /**
     * postValue delivers these values on the main thread later, not at once.
     */
    init {
        loading.postValue(true)
        controlsEnabled.postValue(true)
    }

    override fun onCleared() {
        super.onCleared()
        // Clears any position stored by savePosition before the control is stopped.
        CastControlManager.control?.setPendingValue(null)
        CastControlManager.control?.stop(
            { CastControlManager.release() },
            { CastControlManager.release() })
    }

    fun stopCast() {
        CastControlManager.control?.stop(
            {
                CastControlManager.release()
                castState.postValue(0)
            },
            {
                CastControlManager.release()
                castState.postValue(0)
            })
    }

    fun volumeUp() {
        CastControlManager.control?.volumeUp()
    }

    fun volumeDown() {
        CastControlManager.control?.volumeDown()
    }

    /**
     * Only stores the value on the control, unlike seekTo, which forwards the seek right away.
     */
    fun savePosition(value: Int) {
        CastControlManager.control?.setPendingValue(value)
    }

    fun seekTo(value: Long) {
        CastControlManager.control?.seekTo(value)
    }

    fun togglePlayPause() {
        CastControlManager.control?.togglePlayPause()
    }

    fun initControl(lifecycle: Lifecycle, released: Boolean = false) {
        viewModelScope.launch {
            loading.postValue(true)
            controlsEnabled.postValue(true)
            // When released is true, the existing control is released first, so a new one is
            // initialized.
            if (released) {
                CastControlManager.release()
            }
            // If a control already exists, the current media is published without waiting for the
            // ready callback.
            if (CastControlManager.hasControl()) {
                mediaBean.postValue(CastMediaManager.getCurrentMediaBean())
            }
            // Passes null when no current media bean exists.
            val mediaPath = if (CastMediaManager.getCurrentMediaBean() != null) CastMediaManager.getCurrentMediaBean()!!.filePath else null
            CastControlManager.initControl(mediaPath, lifecycle) {
                setReadyCallback {
                    stopping = false
                    loading.postValue(false)
                    mediaBean.postValue(CastMediaManager.getCurrentMediaBean())
                    // Playback starts only after the control reports that it is ready.
                    CastControlManager.control?.play()
                }
                setPlayingCallback { playing.postValue(it) }
                setCompletedCallback { finished.postValue(true) }
                setEndCallback { castState.postValue(1) }
                setProgressCallback { position, duration -> progress.postValue(arrayOf(position, duration)) }
                // Controls stay enabled only for TRANSITIONING, STOPPED, NO_MEDIA_PRESENT and
                // OTHER; any other state disables them.
                setTransportCallback { transportState ->
                    if (stopping) {
                        progress.postValue(arrayOf(0, 0))
                        controlsEnabled.postValue(true)
                    } else {
                        controlsEnabled.postValue(
                            transportState == TransportState.TRANSITIONING ||
                                transportState == TransportState.STOPPED ||
                                transportState == TransportState.NO_MEDIA_PRESENT ||
                                transportState == TransportState.OTHER
                        )
                    }
                }
                // The error text is posted unchanged for the screen to show.
                setErrorCallback { error ->
                    Log.d("Tovar", "MediaControllerActivity: onCastPlayErrorStateListener -> $error")
                    errorMessage.postValue(error)
                }
            }

        }
    }
}
