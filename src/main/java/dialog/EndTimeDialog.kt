/*
 * Narrows the inherited end-time choices to times still ahead of the recording and always keeps
 * "none"; RecordingDialog's show and save run unchanged.
 */
package dialog

import android.content.Context

/**
 * The end time picked while a recording runs: only times later than the seconds already recorded
 * can be picked, since the end time is measured from the start of the recording.
 */
class EndTimeDialog(context: Context, theme: Int, private val recordedSeconds: Int) :
    RecordingDialog(context, theme) {

    /**
     * A choice stays only if its minutes in seconds exceed recordedSeconds. With 700 s recorded, 5
     * (300 s) and 10 (600 s) drop, leaving [0, 15, 30, 60].
     */
    override fun choices(): List<Int> = END_TIMES.filter { it == 0 || it * 60 > recordedSeconds }
}
