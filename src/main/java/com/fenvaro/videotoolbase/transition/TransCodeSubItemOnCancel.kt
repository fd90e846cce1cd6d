/*
 * Cancel cleanup run on the main dispatcher: drops the item's command wrapper, then reports
 * progress as complete with 1f.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem
import kotlinx.coroutines.CoroutineScope

internal class TransCodeSubItemOnCancel(
    private val item: MediaItem,
    private val progress: (Float) -> Unit
) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        item.cmdExecWrapper = null
        progress(1f)
    }
}
