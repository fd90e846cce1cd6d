package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.VideoItem
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda that passes the position and item to the transcode callback.
 */
internal class VideoTranscodeSuspendLambda(
    val callback: MediaTransitionHelper.TranscodeCallback?,
    val position: Int,
    val item: VideoItem,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Never suspends; a null callback makes it a no-op.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        callback?.onTranscodeFinished(position, item)
    }
}
