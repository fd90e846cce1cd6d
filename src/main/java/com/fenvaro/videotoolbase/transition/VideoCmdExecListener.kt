/*
 * Saves a transcoded video to the media store on an IO coroutine and reports it as a new
 * VideoItem, or null when the saver returns no Uri. Before the insert, the values hook fills in a
 * missing duration and size from the source item and records the size that will be written. The
 * completion lambda then builds the result from the saved path, the mime type, the Uri, the size
 * and the date token. The two lambdas share writtenSize, so the result carries that size only when
 * the hook runs first.
 */
package com.fenvaro.videotoolbase.transition

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.fenvaro.audiotool.commonlib.utils.MediaSaveHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.VideoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import log.LogUtil
import util.VideoSize

internal class VideoCmdExecListener(
    private val scope: CoroutineScope,
    private val context: Context,
    private val album: String,
    private val subFolder: String,
    private val item: VideoItem,
    private val extension: String
) : Function1<(VideoItem?) -> Unit, Unit> {
    override fun invoke(success: (VideoItem?) -> Unit) {
        scope.launch(Dispatchers.IO) {
            val path = Config.getRootPath()
            val currentTimeMillis = System.currentTimeMillis()
            var writtenSize = item.videoSize
            MediaSaveHelper.saveMedia(
                context.contentResolver,
                album,
                path,
                subFolder,
                item.title,
                currentTimeMillis,
                extension,
                {
                    // A duration that is already present is kept. Only a missing one falls back to
                    // the source item's duration.
                    if (!it.containsKey(MediaStore.Video.VideoColumns.DURATION)) {
                        it.put(MediaStore.Video.VideoColumns.DURATION, item.duration)
                    }
                    // Width and height are added together, and only when WIDTH is absent, so a
                    // present WIDTH leaves HEIGHT as it was.
                    if (!it.containsKey(MediaStore.MediaColumns.WIDTH)) {
                        val videoSize = item.videoSize
                        it.put(MediaStore.MediaColumns.WIDTH, videoSize.width)
                        it.put(MediaStore.MediaColumns.HEIGHT, videoSize.height)
                    }
                    // Reads back whatever the values now hold. For example, a source of 1280x720
                    // with no WIDTH column gives VideoSize(1280, 720).
                    writtenSize = VideoSize(it.getAsInteger(MediaStore.MediaColumns.WIDTH), it.getAsInteger(MediaStore.MediaColumns.HEIGHT))
                }
            ) {
                newTitle: String,
                uri: Uri?,
                mime: String,
                duration: Long,
                size: Long,
                dateToken: Int ->
                if (uri == null) {
                    success(null)
                } else {
                    val oPath = "${path}/${subFolder}/${newTitle}.${extension}"
                    LogUtil.debug("MediaTransitionHelper", "save media success $oPath")
                    // The duration falls back to item.duration when the saver reports 0 or less.
                    // For example, reported 0 with a source of 5000 gives 5000.
                    success(
                        VideoItem(
                            oPath, mime,
                            uri,
                            if (duration > 0) duration else item.duration,
                            currentTimeMillis, size, dateToken, writtenSize
                        )
                    )
                }
            }
        }
    }
}
