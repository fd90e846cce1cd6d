/*
 * Picks a screen title string resource for a tool code. Several codes share one title, and any
 * unlisted code falls back to the all-works title.
 */
package formats

import com.fenvaro.videotoolui.R

/** The screen title of a tool. */
object FormatTitles {
    /**
     * For example, 12548 gives the compress title and 12547, which is unlisted, gives
     * title_work_all.
     */
    fun getTitleRes(code: Int): Int = when (code) {
        12544, 12549 -> R.string.title_video_edit
        12545, 12552, 12553, 12546, 12550 -> R.string.title_video_clip
        12548 -> R.string.title_video_compress
        12551 -> R.string.title_video_to_gif
        12800 -> R.string.title_audio_format_conversion
        12801 -> R.string.title_audio_clip
        12802 -> R.string.title_audio_splicing
        12803 -> R.string.title_audio_mix
        12804 -> R.string.title_video_to_audio
        else -> R.string.title_work_all
    }
}
