package com.fenvaro.screen.library.recorder

import android.annotation.SuppressLint
import android.hardware.display.VirtualDisplay
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import app.util2.SettingsManager
import config.AudioConfig
import config.VideoConfig
import java.io.Serializable

/**
 * Records the virtual display (and optionally audio) into an MP4: the encoders run on their own
 * thread, the muxer starts once every track has its format, and pause/resume shift the time
 * stamps so the paused span leaves no gap. stop() finishes on the worker thread and reports
 * onError(null) on the main thread afterwards.
 */
class ScreenRecorder private constructor(
    @Transient private val video: VideoConfig,
    @Transient private val audio: AudioConfig?,
    @Transient private val display: VirtualDisplay?,
    @Transient private val fd: ParcelFileDescriptor?,
    private val dstPath: String?,
    private val isSdCard: Boolean,
    @Transient private val projection: MediaProjection
) : Serializable {

    constructor(
        video: VideoConfig, audio: AudioConfig?, display: VirtualDisplay?,
        fd: ParcelFileDescriptor?, isSdCard: Boolean, projection: MediaProjection
    ) : this(video, audio, display, fd, null, isSdCard, projection)

    constructor(
        video: VideoConfig, audio: AudioConfig?, display: VirtualDisplay?,
        dstPath: String, isSdCard: Boolean, projection: MediaProjection
    ) : this(video, audio, display, null, dstPath, isSdCard, projection)

    interface ScreenRecorderListener {
        fun onStart()
        fun onTime(timeUs: Long)
        fun onError(error: Throwable?)
    }

    @Transient private var listener: ScreenRecorderListener? = null
    @Transient private var thread: HandlerThread? = null
    @Transient private var worker: Handler? = null
    @Transient private var muxer: MediaMuxer? = null
    @Transient private var videoEncoder: VideoEncoder? = null
    @Transient private var audioEncoder: AudioEncoder? = null
    @Transient private val tracks = HashMap<ScreenEncoder, Int>()
    @Transient private var muxerStarted = false
    @Transient private var finished = false
    @Transient private var paused = false
    @Transient private var pauseStartUs = 0L
    @Transient private var pausedUs = 0L
    @Transient private var startUs = 0L

    fun setListener(l: ScreenRecorderListener) {
        listener = l
    }

    private fun nowUs() = System.nanoTime() / 1000

    /** Starts encoding; called once after the recorder is created. */
    fun resume() {
        val handlerThread = HandlerThread("ScreenRecorder").apply { start() }
        thread = handlerThread
        worker = Handler(handlerThread.looper).apply {
            post {
                try {
                    prepare()
                    startUs = nowUs()
                    listener?.onStart()
                } catch (e: Exception) {
                    finish(e)
                }
            }
        }
    }

    fun pause() {
        worker?.post {
            if (!paused) {
                paused = true
                pauseStartUs = nowUs()
            }
        }
    }

    fun resumeFromPause() {
        worker?.post {
            if (paused) {
                paused = false
                pausedUs += nowUs() - pauseStartUs
            }
        }
    }

    /**
     * The display's surface is detached on the caller's thread, before RecorderManager releases the
     * display; the worker then finishes the file.
     */
    fun stop() {
        display?.surface = null
        worker?.post { finish(null) } ?: finish(null)
    }

    private val encoderListener = object : ScreenEncoder.EncoderListener {
        override fun onError(encoder: ScreenEncoder, e: MediaCodec.CodecException) = finish(e)

        override fun onInputBufferAvailable(encoder: ScreenEncoder, index: Int) {
            if (!finished) (encoder as? AudioEncoder)?.feed(index, nowUs() - pausedUs)
        }

        override fun onOutputBufferAvailable(encoder: ScreenEncoder, index: Int, info: MediaCodec.BufferInfo) {
            val track = tracks[encoder]
            if (!finished && muxerStarted && track != null && !paused && info.size > 0 &&
                info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
            ) {
                if (encoder is VideoEncoder) info.presentationTimeUs -= pausedUs
                encoder.getOutputBuffer(index)?.let { muxer?.writeSampleData(track, it, info) }
                if (encoder is VideoEncoder) listener?.onTime(info.presentationTimeUs - startUs)
            }
            if (!finished) encoder.releaseOutputBuffer(index)
        }

        override fun onOutputFormatChanged(encoder: ScreenEncoder, format: MediaFormat) {
            val mediaMuxer = muxer ?: return
            if (muxerStarted) return
            tracks[encoder] = mediaMuxer.addTrack(format)
            if (tracks.size == (if (audioEncoder != null) 2 else 1)) {
                mediaMuxer.start()
                muxerStarted = true
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun prepare() {
        muxer = if (fd != null) {
            MediaMuxer(fd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } else {
            MediaMuxer(dstPath!!, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        }
        val encoder = VideoEncoder(video)
        encoder.setEncoderListener(encoderListener)
        encoder.prepare()
        videoEncoder = encoder
        display?.surface = encoder.surface
        audio?.let { config ->
            val builder = AudioRecord.Builder().setAudioFormat(AudioEncoder.pcmFormat(config))
            // Mode 2 records what the device plays (Q and later); otherwise the microphone.
            if (SettingsManager.getAudioRecordMode() == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setAudioPlaybackCaptureConfig(
                    AudioPlaybackCaptureConfiguration.Builder(projection).build()
                )
            } else {
                builder.setAudioSource(MediaRecorder.AudioSource.MIC)
            }
            val record = builder.build()
            record.startRecording()
            val audioEnc = AudioEncoder(config, record)
            audioEnc.setEncoderListener(encoderListener)
            audioEncoder = audioEnc
            audioEnc.prepare()
        }
    }

    private fun finish(error: Throwable?) {
        if (finished) return
        finished = true
        display?.surface = null
        var failure = error
        listOfNotNull(videoEncoder, audioEncoder).forEach {
            try {
                it.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            if (muxerStarted) muxer?.stop()
            muxer?.release()
        } catch (e: Exception) {
            if (failure == null) failure = e
        }
        try {
            fd?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        thread?.quitSafely()
        Handler(Looper.getMainLooper()).post { listener?.onError(failure) }
    }
}
