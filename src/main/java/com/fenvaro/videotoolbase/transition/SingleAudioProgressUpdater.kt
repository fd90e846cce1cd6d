/*
 * Maps one step's progress into the first 70% of a run over items and always reports it at index
 * 0. Example: startIndex 1, progress 0.5 and two items give 1.5 * 0.7 / 2 = 0.525.
 */
package com.fenvaro.videotoolbase.transition

import com.fenvaro.videotoolbase.data.MediaItem

class SingleAudioProgressUpdater(
    private val item: MediaItem,
    private val startIndex: Int,
    private val items: List<*>,
    private val listener: MediaTransitionHelper.TranscodeListener?
) : (Float) -> Unit {

    override fun invoke(progress: Float) {
        updateProgress(progress)
    }

    private fun updateProgress(progress: Float) {
        item.progress = (progress + startIndex) * 0.7f / items.size
        listener?.onItemProgress(0, item, item.progress)
    }
}
