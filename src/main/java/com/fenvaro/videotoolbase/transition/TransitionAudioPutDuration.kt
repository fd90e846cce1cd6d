/*
 * Adds the item's duration under the key duration to the content values, keeping any value already
 * stored under that key.
 */
package com.fenvaro.videotoolbase.transition

import android.content.ContentValues
import com.fenvaro.videotoolbase.data.MediaItem

internal class TransitionAudioPutDuration(
    private val item: MediaItem
) :
    (ContentValues) -> Unit {
    override fun invoke(values: ContentValues) {
        if (!values.containsKey("duration")) {
            values.put("duration", item.duration)
        }
    }
}
