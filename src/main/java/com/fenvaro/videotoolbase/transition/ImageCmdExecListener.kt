/*
 * Saves an image to the media store on an IO coroutine and reports it as an ImageItem, or null
 * when the saver returns no Uri. invoke launches in the given scope and calls
 * MediaSaveHelper.saveMedia with two lambdas. The first adjusts the values before the insert and
 * records any width and height they hold. The second builds the result. Both lambdas share
 * writtenSize, so the result carries the updated size only when the hook runs first.
 */
package com.fenvaro.videotoolbase.transition

import android.content.Context
import android.net.Uri
import com.fenvaro.audiotool.commonlib.utils.MediaSaveHelper
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.ImageItem
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.VideoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import android.provider.MediaStore
import log.LogUtil
import util.VideoSize

internal class ImageCmdExecListener(
    private val scope: CoroutineScope,
    private val context: Context,
    private val album: String,
    private val subFolder: String,
    private val item: VideoItem,
    private val extension: String
) : Function1<(MediaItem?) -> Unit, Unit> {
    override fun invoke(success: (MediaItem?) -> Unit) {
        // The save runs on IO inside this scope, so cancelling the scope
        // drops the callback.
        scope.launch(Dispatchers.IO) {
            val path = Config.getRootPath()
            val currentTimeMillis = System.currentTimeMillis()
            // Starts as the source item's size and is replaced only when the saved values carry a
            // WIDTH.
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
                    TransitionImageApplyValues(it)
                    // With WIDTH 1080 and HEIGHT 1920 this becomes VideoSize(1080, 1920); when
                    // WIDTH is absent the original size stays.
                    it.getAsInteger(MediaStore.MediaColumns.WIDTH)?.let { w -> writtenSize = VideoSize(w, it.getAsInteger(MediaStore.MediaColumns.HEIGHT)) }
                }
            )
            { newTitle: String,
              uri: Uri?,
              mime: String,
              duration: Long,
              size: Long,
              dateToken: Int ->
                if (uri == null) {
                    success(null)
                } else {
                    // Uses the newTitle the saver reports, not item.title: root "/r", sub-folder
                    // "s", newTitle "a", extension "jpg" give "/r/s/a.jpg".
                    val oPath = "$path/$subFolder/$newTitle.$extension"
                    LogUtil.debug("MediaTransitionHelper", "save media success $oPath")
                    success(
                        ImageItem(
                            oPath, mime,
                            uri,
                            writtenSize, dateToken, currentTimeMillis, size
                        ).apply {
                            // The trim end, the duration and the total duration all take the
                            // reported duration, so the image item spans its whole length.
                            trimEnd = duration
                            this.duration = duration
                            totalDuration = duration
                        }
                    )
                }
            }
        }
    }
}
