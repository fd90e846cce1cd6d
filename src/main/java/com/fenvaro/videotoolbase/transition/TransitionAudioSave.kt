/*
 * Saves the audio item through MediaSaveHelper.saveMedia with the context's content resolver, the
 * display name, directory, the item's title and the extension. TransitionAudioPutDuration fills in
 * the duration value, and TransitionAudioSaveResult turns the outcome into a MediaItem or null for
 * the callback.
 */
package com.fenvaro.videotoolbase.transition

import android.content.Context
import com.fenvaro.audiotool.commonlib.utils.MediaSaveHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import kotlinx.coroutines.CoroutineScope

internal class TransitionAudioSave(
    private val context: Context,
    private val displayName: String,
    private val directory: String,
    private val item: MediaItem,
    private val extension: String,
    private val callback: (MediaItem?) -> Unit
) :

    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Read once so that saveMedia and TransitionAudioSaveResult, which builds the saved file's
        // path from it, get the same root.
        val rootPath = Config.getRootPath()
        // Taken once so that saveMedia and the result handler receive the same value.
        val currentTimeMillis = System.currentTimeMillis()
        val contentResolver = context.contentResolver
        MediaSaveHelper.saveMedia(
            contentResolver,
            displayName,
            rootPath,
            directory,
            item.title,
            currentTimeMillis,
            extension,
           TransitionAudioPutDuration( item),
            TransitionAudioSaveResult(
                callback,
                rootPath,
                directory,
                extension,
                currentTimeMillis
            )
        )
    }

}
