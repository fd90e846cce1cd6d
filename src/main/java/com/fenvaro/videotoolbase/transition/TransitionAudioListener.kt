/*
 * Takes a result callback and starts TransitionAudioSave in scope, returning at once. The callback
 * is called later by the save's result handler with the saved MediaItem, or with null when no Uri
 * came back.
 */
package com.fenvaro.videotoolbase.transition

import android.content.Context
import com.fenvaro.videotoolbase.data.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TransitionAudioListener(
    private val scope: CoroutineScope,
    private val context: Context,
    private val displayName: String,
    private val directory: String,
    private val item: MediaItem,
    private val extension: String,
) : ((MediaItem?) -> Unit) -> Unit {
    override fun invoke(success: (MediaItem?) -> Unit) {
        // Dispatchers.IO keeps the content-resolver work of the save off the caller's thread.
        scope.launch(Dispatchers.IO) {
            TransitionAudioSave(
                context,
                displayName,
                directory,
                item,
                extension,
                success
            ).invoke(this)
        }
    }
}
