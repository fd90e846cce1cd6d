/*
 * Base for the preview players. A SerialQueue runs engine work one block at a time in submission
 * order, and a main-thread coroutine reports the position while playing. Subclasses call
 * startProgressUpdates when playback starts and stopProgressUpdates when it stops. release cancels
 * the progress scope and closes the queue. The base transport methods only track isPlaying and
 * volume, and the effect setters do nothing unless overridden.
 */
package com.fenvaro.videotoolbase.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base of the preview players: their engine calls run one after another on [serialQueue], and
 * while playing the position is reported every [getStep] ms.
 */
abstract class AbstractPlayer : PlayerCallbacks {
    /** Runs blocks in the order they are queued, one at a time, off the main thread. */
    class SerialQueue {
        /**
         * Parallelism 1 keeps two blocks from ever overlapping, even across suspensions on other
         * dispatchers' threads.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
        private val channel = Channel<suspend CoroutineScope.() -> Unit>(Channel.UNLIMITED)

        init {
            // A failing block is caught so the loop keeps going and later blocks still run.
            scope.launch { for (block in channel) runCatching { block() } }
        }

        fun enqueue(block: suspend CoroutineScope.() -> Unit) {
            // The channel is unlimited, so sending succeeds until close. After close the block is
            // dropped without notice.
            channel.trySend(block)
        }

        fun close() {
            // Blocks already queued still run; the loop ends once the channel is empty.
            channel.close()
        }
    }

    protected val serialQueue = SerialQueue()
    private val progressScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var progressJob: Job? = null

    var isPlaying = false
        private set
    protected var currentVolume = 1f

    /** Reports the position to the listener (on the main thread). */
    protected abstract fun reportProgress()

    protected open fun getStep(): Long = 100L

    protected fun startProgressUpdates() {
        // The previous loop is cancelled so only one loop reports at a time.
        progressJob?.cancel()
        progressJob = progressScope.launch {
            while (isActive) {
                reportProgress()
                // The step is read each round, so a subclass may change the rate while playing.
                delay(getStep())
            }
        }
    }

    protected suspend fun stopProgressUpdates() {
        // This switches to the main thread, where startProgressUpdates also writes progressJob, so
        // it can be called from a queue block.
        withContext(Dispatchers.Main) {
            progressJob?.cancel()
            progressJob = null
        }
    }

    override fun resume() {
        isPlaying = true
    }

    override fun pause() {
        isPlaying = false
    }

    override fun stop() {
        isPlaying = false
    }

    override fun release() {
        isPlaying = false
        // After this, startProgressUpdates launches into a cancelled scope and nothing reports.
        progressScope.cancel()
        serialQueue.close()
    }

    override fun setVolume(volume: Float) {
        currentVolume = volume
    }

    override fun setSpeed(speed: Float) {}

    override fun setFlip(flipX: Boolean, flipY: Boolean) {}

    override fun setRotate(degrees: Int) {}

    /** The previews show the picture and sound as they are. */
    override fun setMuted(muteAudio: Boolean, muteVideo: Boolean) {}

    override fun setOffset(offsetMs: Int) {}

    override fun setFadeIn(delay: Long, volume: Float) {}

    override fun setFadeOut(delay: Long, volume: Float) {}
}
