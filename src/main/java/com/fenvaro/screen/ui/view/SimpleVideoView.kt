/*
 * Plays one video URI through a MediaPlayer that draws into a TextureView placed behind this
 * layout's other children, and reports play state, completion and errors to registered listeners.
 * Call setVideoURI first, then initView. The first initView creates the TextureView, and
 * preparation waits until its surface texture is available. Later calls prepare again at once on
 * the surface already kept. Each preparation releases the previous player and prepares
 * asynchronously. Once ready, the player resizes the TextureView to the video's aspect ratio and
 * starts. The released flag guards player calls, so getters return 0 and controls skip the player
 * when none is live.
 */
package com.fenvaro.screen.ui.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.RelativeLayout

class SimpleVideoView : RelativeLayout {
    private var textureView: TextureView? = null
    private lateinit var surface: Surface
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Starts true because mediaPlayer is not created until preparePlayer runs.
     */
    private var released: Boolean = true
    private var muted: Boolean = false

    /**
     * Listeners keep add order and duplicates are allowed, so a listener added twice gets every
     * event twice.
     */
    private val listeners = ArrayList<VideoPlayStateListener>()

    private lateinit var videoUri: Uri

    constructor(context: Context) : super(context) {
        setupView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupView()
    }

    private fun setupView() {
        gravity = Gravity.CENTER
    }

    /**
     * Later calls reuse the kept surface, so this also restarts playback of the current or a newly
     * set URI.
     */
    fun initView() {
        if (textureView == null) {
            initTextureView()
        } else {
            preparePlayer()
        }
    }

    private fun initTextureView() {
        val textureViewLayout = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        textureView = TextureView(context)
        textureView?.layoutParams = textureViewLayout
        // Index 0 draws the video below any children already present, such as overlays from the
        // layout.
        addView(textureView, 0)
        textureView?.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                surface = Surface(surfaceTexture)
                preparePlayer()
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {

            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }

        }
    }

    private fun preparePlayer() {
        try {
            // Releasing first keeps at most one player alive.
            releasePlayer()
            mediaPlayer = MediaPlayer()
            released = false
            mediaPlayer.apply {
                setDataSource(context, videoUri)
                prepareAsync()
                setOnPreparedListener { player ->
                    onPrepared(player)
                }
                setOnCompletionListener { player ->
                    onCompletion(player)
                }
                setOnErrorListener { player: MediaPlayer, what: Int, extra: Int ->
                    onError(
                        player,
                        what,
                        extra
                    )
                }
            }
        } catch (e: Exception) {
            // Failures here, such as an unreadable URI, are only printed. No listener hears of
            // them and playback never starts.
            e.printStackTrace()
        }
    }

    private fun onPrepared(mediaPlayer: MediaPlayer) {
        adjustVideoSize()
        if (muted) {
            mediaPlayer.setVolume(0f, 0f)
        }
        try {
            mediaPlayer.setSurface(surface)
            mediaPlayer.start()
            setState(true)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    private fun onCompletion(mediaPlayer: MediaPlayer) {
        // Rewinding to 0 lets a later resumePlayback replay from the start.
        this.mediaPlayer.seekTo(0)
        for (listener in listeners) {
            listener.onPlaybackCompleted(videoUri)
        }
    }

    private fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        for (listener in listeners) {
            listener.onPlayError(
                videoUri,
                RuntimeException("Error playing video! what code: $what, extra code: $extra")
            )
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true
    }

    /**
     * Fits the video inside the view's box, after turning that box to the video's orientation.
     * Example: a 1280x720 video (ratio 1.78) in a 1000x800 view is not swapped. The view ratio is
     * 1.25, so the texture becomes 1000 by 1000/1.78 = 562. A 720x1280 video in the same view
     * swaps the box to 800x1000 (ratio 0.8). Its ratio of 0.5625 gives 1000*0.5625 = 562 wide by
     * 1000 high, taller than the view.
     */
    private fun adjustVideoSize() {
        val w = mediaPlayer.videoWidth
        val h = mediaPlayer.videoHeight
        val videoAspectRatio = w.toFloat() / h
        var width = this.width
        var height = this.height
        // Swap the view's dimensions so their orientation matches the video's
        if (w > h) {
            if (this.width < this.height) {
                width = this.height
                height = this.width
            }
        } else {
            if (this.width > this.height) {
                width = this.height
                height = this.width
            }
        }
        val viewAspectRatio = width.toFloat() / height
        val params = textureView?.layoutParams
        if (videoAspectRatio > viewAspectRatio) {
            params?.width = width
            params?.height = (width.toFloat() / videoAspectRatio).toInt()
        } else {
            params?.width = (height.toFloat() * videoAspectRatio).toInt()
            params?.height = height
        }
        textureView?.layoutParams = params
    }

    fun pausePlayback() {
        if (!released) {
            if (isPlayingSafely()) {
                mediaPlayer.pause()
            }
        }

        setState(false)
    }

    fun getCurrentPosition(): Int {
        return if (!released) {
            mediaPlayer.getCurrentPosition()
        } else 0
    }

    fun getDuration(): Int {
        return if (!released) {
            mediaPlayer.getDuration()
        } else 0
    }

    /**
     * start runs only when not already playing. Listeners hear playing=true whether or not a
     * player exists.
     */
    fun resumePlayback() {
        if (!released) {
            if (!isPlayingSafely()) {
                mediaPlayer.start()
            }
        }

        setState(true)
    }

    /**
     * isPlaying throws IllegalStateException in some player states. Treating that as not playing
     * lets pause, resume and stop carry on.
     */
    private fun isPlayingSafely(): Boolean {
        return try {
            mediaPlayer.isPlaying
        } catch (e: Exception) {
            false
        }
    }

    /**
     * released turns true only after both stop and release succeed. If either throws, the error is
     * printed and the flag stays false.
     */
    fun releasePlayer() {
        try {
            if (!released) {
                mediaPlayer.stop()
                mediaPlayer.release()

                released = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun seekToPosition(millis: Int) {
        if (!released)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer?.seekTo(millis.toLong(), MediaPlayer.SEEK_CLOSEST)
            } else {
                mediaPlayer?.seekTo(millis)
            }
    }

    fun stopPlayback() {
        if (!released)
            if (isPlayingSafely())
                mediaPlayer.stop()
    }

    fun clearListeners() {
        listeners.clear()
    }

    fun setVideoPlayStateListener(videoPlayStateListener: VideoPlayStateListener) {
        listeners.add(videoPlayStateListener)
    }

    /**
     * Every notification passes videoUri, so setVideoURI must have run before any state change.
     */
    private fun setState(isPlaying: Boolean) {
        for (listener in listeners) {
            listener.onPlayStateChanged(videoUri, isPlaying)
        }
    }

    fun setVideoURI(videoUri: Uri) {
        this.videoUri = videoUri
    }

    interface VideoPlayStateListener {
        fun onPlayStateChanged(videoUri: Uri, isPlaying: Boolean)
        fun onPlayError(videoUri: Uri, error: Exception)
        fun onPlaybackCompleted(videoUri: Uri)
    }
}
