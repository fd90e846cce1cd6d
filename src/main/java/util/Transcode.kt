package util

import viewmodel.TranscodeState

/** Hands the prepared copies to the transcode screen in the chosen output [format] (extension). */
fun enqueueTranscode(state: TranscodeState, format: String) {
    state.items.forEach { it.format = format }
}
