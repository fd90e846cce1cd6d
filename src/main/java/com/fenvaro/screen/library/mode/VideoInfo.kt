package com.fenvaro.screen.library.mode

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import app.util2.AndroidUtils
import java.io.File
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * Video row shown in the media list; the video twin of ImageInfo, with its duration.
 */
@Parcelize
class VideoInfo(
    val id: Long,
    var displayName: String,
    val mimeType: String,
    val size: Long,
    var duration: Long,
    var videoUri: Uri,
    var path: String,
    var lastModified: Long,
    var resolution: String,
    var isNew: Boolean = false,
    var isSelected: Boolean = false,
) : MediaItem(), Parcelable {

    companion object {

        val INTERNAL_PROJECTION_VIDEO = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            if (AndroidUtils.isAndroidQOrLater()) {
                MediaStore.MediaColumns.RELATIVE_PATH
            } else {
                MediaStore.Video.VideoColumns.DATA
            },
            MediaStore.Video.VideoColumns.TITLE
        )

        val EXTERNAL_PROJECTION_VIDEO = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.TITLE
        )

        fun create4Cursor(context: Context?, cursor: Cursor): VideoInfo {
            val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
            var displayName =
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)) ?: ""
            if (!displayName.endsWith(".mp4")) displayName += ".mp4"
            val mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)) ?: "video/mp4"
            val videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
            val width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH))
            val height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT))
            val resolution = if (width > 0 && height > 0) "$width\u00d7$height" else ""
            val path = if (dataIndex >= 0 && cursor.getString(dataIndex) != null) {
                cursor.getString(dataIndex)
            } else {
                File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    "Nuts Recorder"
                ).absolutePath + File.separator + displayName
            }
            val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
            return VideoInfo(
                id, displayName, mimeType, if (size == 0L) File(path).length() else size,
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)),
                videoUri, path,
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)),
                resolution
            )
        }
    }

    /** The "new" badge: set while the saved video has not been opened. */
    @IgnoredOnParcel
    var hasAudio: Boolean
        get() = isNew
        set(value) { isNew = value }

    val name: String get() = displayName
    val fileName: String get() = displayName
    val title: String get() = displayName.substringBeforeLast('.')
    val uri: Uri get() = videoUri

    override fun getViewType(): Int = ITEM

    override fun equals(other: Any?): Boolean =
        other is VideoInfo && id == other.id && videoUri == other.videoUri && path == other.path

    override fun hashCode(): Int = 31 * videoUri.hashCode() + path.hashCode()
}
