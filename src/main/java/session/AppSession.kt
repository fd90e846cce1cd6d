/*
 * Builds one fixed list of media queries. Each query limits a MediaStore collection to files whose
 * relative path starts with one of the tool output folders. The list is built once, when the
 * single instance is created, so the folders are read from Config only at that moment.
 */
package session

import android.provider.MediaStore
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolui.R
import query.QueryObject

/** The app's settings of the tools' works screen: which media groups it lists (the tools' output folders). */
class AppSession private constructor() {
    class SessionConfig(val queries: List<QueryObject>)

    val config = SessionConfig(
        listOf(
            QueryObject(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inFolder(Config.tertiaryOutput().dir), R.string.title_video_clip),
            QueryObject(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inFolder(Config.primaryOutput().dir), R.string.title_audio_clip),
            QueryObject(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inFolder(Config.secondaryOutput().dir), R.string.title_video_to_gif),
        )
    )

    /**
     * Matches by prefix: a dir of Movies/Clips/ yields relative_path LIKE 'Movies/Clips/%', which
     * also covers its subfolders.
     */
    private fun inFolder(dir: String) = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE '" + dir + "%'"

    companion object {
        private val session = AppSession()

        fun current(): AppSession? = session
    }
}
