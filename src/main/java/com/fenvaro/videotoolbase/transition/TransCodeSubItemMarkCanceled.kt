/*
 * Suspend step, launched on the main dispatcher by TransCodeSubItemCancelOnError, that sets the
 * given media item's status to MediaStatus.CANCELED.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.MediaStatus
import kotlinx.coroutines.CoroutineScope

internal class TransCodeSubItemMarkCanceled(
    private val item: MediaItem
) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        item.status = MediaStatus.CANCELED
    }
}
