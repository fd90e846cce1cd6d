/*
 * Wraps the media renderer model of the current cast session so a screen can drive playback and
 * volume, and passes the model's cast events on to callbacks supplied by the caller. A Builder
 * collects a Callbacks set and builds the controller. On construction the controller reuses the
 * session's renderer, or creates one from the session device. It then registers itself as the
 * model's state listener and, for video or audio casts, reads the starting volume. Playback
 * commands go straight to the model and do nothing while it is null. On each resume it prepares
 * the model again with auto-play, and on destroy it unregisters itself.
 */
package com.fenvaro.cast_component

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.fenvaro.cast_component.data.enums.CastType
import com.fenvaro.cast_component.data.enums.TransportState
import com.fenvaro.cast_component.model.MediaRendererModel
import listener.CastStateListener
import manager.CastManager
import android.net.Uri

class MRControl(private val builder: Builder): DefaultLifecycleObserver, CastStateListener {
    /**
     * This is the last volume level known here. It is seeded from the renderer in init and kept
     * within 0..100 by volumeUp and volumeDown.
     */
    private var volume: Int = 0
    private var playing: Boolean = false
    /**
     * This is true while a volume change sent to the renderer has not yet reported back. Both the
     * success and the failure handler clear it.
     */
    private var volumeBusy: Boolean = false
    private var pendingValue: Int? = 0
    /**
     * This stays null when the session has neither a renderer nor a device, and every command then
     * does nothing.
     */
    private var model: MediaRendererModel? = null

    init {
        val sessionStore = CastManager.sessionStore
        // The session's existing renderer is preferred. A new model is created from the session
        // device only when there is no renderer, and with neither of them an error is reported and
        // model stays null.
        model = if (sessionStore.renderer() == null) {
            if (sessionStore.device() == null) {
                // Callbacks must be configured on the Builder before build() for this error to
                // reach the caller, since it fires inside the constructor.
                builder.callbacks?.notifyError("MediaRendererModel is null.....")
                null
            } else {
                sessionStore.manager().createModel(sessionStore.device()!!)
            }
        } else {
            sessionStore.renderer()
        }
        // Registering here routes the model's playing, progress, transport, completion and error
        // events to the listener overrides below.
        model?.setOnCastStateListener(this)
        if (sessionStore.castType() == CastType.VIDEO || sessionStore.castType() == CastType.AUDIO) {
            model?.let { room ->
                room.getVolume({
                    // The starting volume arrives asynchronously, and later volumeUp and
                    // volumeDown steps count from it.
                    volume = it
                    builder.callbacks?.notifyVolumeChanged(volume)
                })
                room.getVolumeMute({
                    playing = it
                })
            }
        }
    }

    fun setMediaPath(filePath: String) {
        // The local file is turned into a URL on the session host so the renderer can fetch it
        // over HTTP; the media server serves this file only.
        CastManager.mediaPath = filePath
        // For example, encoding "/sdcard/My Video.mp4" with "/" allowed keeps the slashes and
        // escapes the space as %20, and the result is appended to the host.
        val castPath =
            CastManager.sessionStore.host() +
                Uri.encode(filePath, "/")
        Log.d("Jdoe", "MainActivity: onActivityResult castPath -> $castPath")
        model?.apply {
            // The path is stored on the model before the URI is sent. The trailing lambda forwards
            // the fixed message cast_set_uri_error to the error callback.
            castFilePath = castPath
            setAVTransportURI(castPath) {
                builder.callbacks?.notifyError("cast_set_uri_error")
            }
        }
    }

    fun setPendingValue(value: Int?) {
        // The same value, null included, is kept both on the model as savedPosition and locally.
        model?.savedPosition = value
        pendingValue = value
    }

    fun play() {
        model?.play()
    }

    fun pause() {
        // The outcome of the pause is ignored through an empty lambda.
        model?.pause { }
    }

    fun stop(onSuccess: () -> Unit, onError: (String) -> Unit) {
        model?.stop(onSuccess, onError)
    }

    fun seekTo(position: Long) {
        model?.seek(position)
    }

    fun disconnect() {
        // This goes through the session manager rather than the model, so it still runs when model
        // is null.
        CastManager.sessionStore.manager().disconnect()
    }

    fun togglePlayPause() {
        // The branch is chosen from the model's isPlayingState, not from the local playing field,
        // and nothing happens when model is null.
        model?.run {
            if (isPlayingState) {
                this@MRControl.pause()
            } else {
                this@MRControl.play()
            }
        }
    }

    fun volumeDown() {
        // ignored until the renderer has answered the previous volume change
        if (volumeBusy) {
            return
        }
        volumeBusy = true
        // For example, at 0 the level stays 0 and 0 is sent to the renderer again.
        if (volume > 0) volume-- else volume = 0
        model?.volume(volume, {
            volumeBusy = false
        }, {
            volumeBusy = false
        })
    }

    fun volumeUp() {
        if (volumeBusy) {
            return
        }
        volumeBusy = true
        // For example, from 99 one step gives 100, and a further step sends 100 again.
        if (volume < 100) volume++ else volume = 100
        model?.volume(volume, {
            volumeBusy = false
        }, {
            volumeBusy = false
        })
    }

    class Builder {
        var callbacks: Callbacks? = null
            private set

        /**
         * A fresh Callbacks is filled by the lambda and replaces any earlier set. The builder is
         * returned so that build() can be chained.
         */
        fun configureCallbacks(result: (Callbacks) -> Unit): Builder {
            val created = Callbacks()
            result.invoke(created)
            callbacks = created
            return this
        }

        /**
         * Configure callbacks first, because the constructor already reports errors and volume
         * through them.
         */
        fun build(): MRControl {
            return MRControl(this)
        }
    }

    /**
     * Each listener override forwards one model event to the matching Callbacks entry. With no
     * callbacks configured, the event is dropped.
     */
    override fun onPlayingChanged(playing: Boolean) {
        builder.callbacks?.notifyPlaying(playing)
    }

    override fun onPlaybackEnded() {
        builder.callbacks?.notifyEnd()
    }

    override fun onPlaybackCompleted() {
        builder.callbacks?.notifyCompleted()
    }

    override fun onCastSuccess() {
        builder.callbacks?.notifyReady()
    }

    override fun onCastError(errorMsg: String) {
        builder.callbacks?.notifyError(errorMsg)
    }

    override fun onProgressChanged(position: Int, duration: Int) {
        builder.callbacks?.notifyProgress(position, duration)
    }

    /**
     * This is not a listener override. It forwards a mute state given by whoever calls it.
     */
    fun notifyMuteChanged(muted: Boolean) {
        builder.callbacks?.notifyMuteChanged(muted)
    }

    override fun onTransportStateChanged(transportState: TransportState) {
        builder.callbacks?.notifyTransportStateChanged(transportState)
    }


    /**
     * This holds one optional handler per event. Setting a handler replaces the previous one, and
     * notifying a handler that was never set does nothing.
     */
    class Callbacks {
        private var playingCallback: ((Boolean) -> Unit)? = null
        fun setPlayingCallback(callback: (Boolean) -> Unit) {
            playingCallback = callback
        }

        fun notifyPlaying(playing: Boolean) {
            playingCallback?.invoke(playing)
        }

        private var completedCallback: (() -> Unit)? = null
        fun setCompletedCallback(callback: () -> Unit) {
            completedCallback = callback
        }

        fun notifyCompleted() {
            completedCallback?.invoke()
        }

        private var endCallback: (() -> Unit)? = null
        fun setEndCallback(callback: () -> Unit) {
            endCallback = callback
        }

        fun notifyEnd() {
            endCallback?.invoke()
        }

        private var readyCallback: (() -> Unit)? = null
        fun setReadyCallback(callback: () -> Unit) {
            readyCallback = callback
        }

        fun notifyReady() {
            readyCallback?.invoke()
        }

        private var errorCallback: ((String) -> Unit)? = null
        fun setErrorCallback(callback: (String) -> Unit) {
            errorCallback = callback
        }

        fun notifyError(errorMsg: String) {
            errorCallback?.invoke(errorMsg)
        }

        private var progressCallback: ((Int, Int) -> Unit)? = null
        fun setProgressCallback(callback: (Int, Int) -> Unit) {
            progressCallback = callback
        }

        fun notifyProgress(position: Int, duration: Int) {
            progressCallback?.invoke(position, duration)
        }

        private var muteCallback: ((Boolean) -> Unit)? = null
        fun setMuteCallback(callback: (Boolean) -> Unit) {
            muteCallback = callback
        }

        fun notifyMuteChanged(muted: Boolean) {
            muteCallback?.invoke(muted)
        }

        private var transportCallback: ((TransportState) -> Unit)? = null
        fun setTransportCallback(callback: (TransportState) -> Unit) {
            transportCallback = callback
        }

        fun notifyTransportStateChanged(transportState: TransportState) {
            transportCallback?.invoke(transportState)
        }

        private var volumeCallback: ((Int) -> Unit)? = null

        fun notifyVolumeChanged(volume: Int) {
            volumeCallback?.invoke(volume)
        }
    }

    /**
     * 在这里取消订阅
     * @param owner 具有生命周期的对象，比如activity或fragment
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // Removing itself here leaves the owner's lifecycle holding no reference to this
        // controller.
        owner.lifecycle.removeObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        val sessionStore = CastManager.sessionStore
        // On every resume of a video or audio cast, the play info is initialised first and the
        // model is then prepared with auto-play, in that order.
        if (sessionStore.castType() == CastType.VIDEO || sessionStore.castType() == CastType.AUDIO) {
            model?.initCastPlayInfo()
            model?.prepare(autoPlay = true)
        }

    }
}
