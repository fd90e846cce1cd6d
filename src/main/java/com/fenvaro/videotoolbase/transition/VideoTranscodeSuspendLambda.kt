package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.VideoItem
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Suspend lambda that passes the position and item to the transcode callback.
 */
internal class VideoTranscodeSuspendLambda(
    val callback: MediaTransitionHelper.TranscodeCallback?,
    val position: Int,
    val item: VideoItem,
    completion: Continuation<Any?>
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Builds a fresh instance bound to the given continuation and runs it at once; the scope
     * argument is cast but not otherwise used.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1 as CoroutineScope, p2 as Continuation<Unit>) as VideoTranscodeSuspendLambda)
            .invokeSuspend(Result.success(Unit))

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        VideoTranscodeSuspendLambda(callback, position, item, completion as Continuation<Any?>)

    /**
     * The incoming result is ignored and Unit is returned, so this never suspends; a null callback
     * makes it a no-op.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        callback?.onTranscodeFinished(position, item)
        return Unit
    }
}
