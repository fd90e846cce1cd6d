/*
 * Finds the videos and images saved by the app's recorder through MediaStore. It searches two
 * places: primary shared storage, and the second entry of getExternalMediaDirs, which is removable
 * storage. getVideoList and getImageList first read the rows from primary storage, then append the
 * rows from removable storage to that same list instance. While reading videos, the code leaves
 * out the one RecorderManager is currently recording and deletes any row whose duration is zero.
 * The remaining helpers work on one row by Uri: look it up, test that it exists, delete, rename,
 * or finish a pending row by switching IS_PENDING through ContentResolver.update.
 */
package com.fenvaro.screen.library.loader

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import com.fenvaro.screen.library.mode.ImageInfo
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import app.util2.SettingsManager
import app.util2.AndroidUtils.forEachRow
import app.util2.AndroidUtils.isAndroidQOrLater
import java.io.File

class RecordVideoLoader {

    /**
     * Every member is in the companion, so callers use RecordVideoLoader.getVideoList(...) and the
     * others without an instance.
     */
    companion object {

        /**
         * Builds a LIKE selection for videos under the recorder folder's Movies directory on the
         * second external media dir. The path is wrapped in %, so any DATA value that contains it
         * matches. Index 1 must exist, so call this only after checking that the array has more
         * than one entry, as getSDCardVideoList does. For example, a dir
         * "/storage/X/Android/media/pkg" gives the argument
         * "%/storage/X/Android/media/pkg/<folder>/Movies%".
         */
        private fun sdCardVideoFilter(context: Context?): Pair<String, Array<String>> {
            val dirArray =
                context?.getExternalMediaDirs()
            val filePath = File(
                dirArray?.get(1),
                "Nuts Recorder" + File.separator + Environment.DIRECTORY_MOVIES
            ).absolutePath
            val args =
                arrayOf("%$filePath%")
            val argsString =
                "${MediaStore.Video.Media.DATA} like ? "
            return Pair(argsString, args)
        }

        /**
         * Same as sdCardVideoFilter but for the Pictures directory, matching the Images DATA
         * column. It has the same precondition that the media dir array holds at least two
         * entries.
         */
        private fun sdCardImageFilter(context: Context?): Pair<String, Array<String>> {
            val dirArray =
                context?.getExternalMediaDirs()
            val filePath = File(
                dirArray?.get(1),
                "Nuts Recorder" + File.separator + Environment.DIRECTORY_PICTURES
            ).absolutePath
            val args =
                arrayOf("%$filePath%")
            val argsString =
                "${MediaStore.Images.Media.DATA} like ? "
            return Pair(argsString, args)
        }

        /**
         * From Q on, the selection matches RELATIVE_PATH exactly against "Movies/<folder>/",
         * including the trailing separator. Files in subfolders therefore do not match. Before Q,
         * it does a LIKE on the absolute DATA path, which matches any path that contains the
         * folder, subfolders included.
         */
        private fun internalVideoFilter(): Pair<String, Array<String>> {
            val args: Array<String>
            val argsString: String
            if (isAndroidQOrLater()) {
                args = arrayOf("${Environment.DIRECTORY_MOVIES}${File.separator}Nuts Recorder${File.separator}")
                argsString = "${MediaStore.Video.Media.RELATIVE_PATH} = ?"
            } else {
                val filePath =
                    "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).absolutePath}${File.separator}Nuts Recorder"
                args = arrayOf("%$filePath%")
                argsString =
                    "${MediaStore.Video.Media.DATA} like ? "
            }
            return Pair(argsString, args)
        }

        /**
         * Primary-storage screenshots are looked up under DCIM. The removable-storage filter looks
         * under Pictures instead, so the two image sources come from different directory names.
         */
        private fun internalImageFilter(): Pair<String, Array<String>> {
            val args: Array<String>
            val argsString: String
            if (isAndroidQOrLater()) {
                args =
                    arrayOf("${Environment.DIRECTORY_DCIM}${File.separator}Nuts Recorder${File.separator}")
                argsString = "${MediaStore.Images.Media.RELATIVE_PATH} = ?"
            } else {
                val filePath =
                    "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath}${File.separator}Nuts Recorder"
                args = arrayOf("%$filePath%")
                argsString =
                    "${MediaStore.Video.Media.DATA} like ? "
            }
            return Pair(argsString, args)
        }

        /**
         * Returns images from primary storage, most recently modified first. If context is null,
         * it returns an empty list before any query runs. An exception while building an ImageInfo
         * ends the loop but keeps the items already added. The cursor is closed in finally whether
         * or not the loop finishes.
         */
        private fun getImageListFromCursor(context: Context?): MutableList<ImageInfo> {
            val imageList: MutableList<ImageInfo> = mutableListOf()
            val internalPair = internalImageFilter()
            val argsString = internalPair.first
            val args = internalPair.second
            val contentResolver = context?.contentResolver ?: return imageList
            val cursor: Cursor? = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageInfo.internalProjection,
                argsString,
                args,
                MediaStore.Images.Media.DATE_MODIFIED + " desc"
            )
            try {
                cursor?.forEachRow {
                    imageList.add(ImageInfo.fromCursor(context, it))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor?.close()
            }
            return imageList
        }

        /**
         * Appends card images to storeList and returns that same instance. It returns storeList
         * unchanged when context is null or there is no second media dir.
         */
        private fun getSDCardImageListFromCursor(context: Context?, storeList: MutableList<ImageInfo>): MutableList<ImageInfo> {
            val dirArray =
                context?.getExternalMediaDirs()
            if (context == null || dirArray == null || dirArray.size <= 1) {
                return storeList
            }
            try {
                val fileDir =
                    File(
                        dirArray[1],
                        File.separator + "Nuts Recorder" + File.separator + Environment.DIRECTORY_PICTURES
                    )
                // File.listFiles returns null when the path is not a readable directory, so the
                // query runs only if the card folder exists.
                if (fileDir.listFiles() != null) {
                    val filterPair = sdCardImageFilter(context)
                    val path = filterPair.first
                    val args = filterPair.second
                    var cursor: Cursor? = null
                    try {
                        cursor = context.contentResolver?.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            ImageInfo.externalProjection,
                            path,
                            args,
                            MediaStore.Images.Media.DATE_MODIFIED + " desc"
                        )
                        cursor?.forEachRow {
                            storeList.add(ImageInfo.fromCursor(context, it))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        cursor?.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return storeList
        }

        /**
         * Returns primary-storage videos ordered by _ID descending, so the most recently inserted
         * rows come first. Unlike the image reader, each row has its own try. A bad row is skipped
         * and iteration continues. Reading also has side effects: rows with zero duration are
         * deleted from MediaStore and from disk.
         */
        @SuppressLint("Recycle")
        private fun getVideoListFormCursor(context: Context?): MutableList<VideoInfo> {
            val videoList: MutableList<VideoInfo> = mutableListOf()
            val internalPair = internalVideoFilter()
            val argsString = internalPair.first
            val args = internalPair.second
            val contentResolver = context?.contentResolver ?: return videoList
            val cursor: Cursor? = contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VideoInfo.INTERNAL_PROJECTION_VIDEO,
                argsString,
                args,
                MediaStore.Video.Media._ID + " desc"
            )
            cursor?.forEachRow {
                try {
                    val videoInfo = VideoInfo.create4Cursor(context, it)
                    // The video being recorded right now is matched by path and skipped. Its file
                    // is still growing, so it is neither listed nor deleted despite a possibly
                    // zero duration.
                    val currentVideo = RecorderManager.currentVideo
                    if (currentVideo?.path == videoInfo.path) {
                        return@forEachRow
                    }
                    // A zero-duration row is removed through deleteMediaFile with an empty
                    // SecurityException callback, so a permission failure there passes silently.
                    // The row is never added to the list.
                    if (videoInfo.duration == 0L) {
                        deleteMediaFile(context, videoInfo.videoUri) { }
                    } else {
                        // Whether audio was recorded is stored per video as a boolean preference
                        // keyed by the Uri string, and copied onto the VideoInfo here.
                        val recordAudio =
                            SettingsManager.getBooleanPreference(videoInfo.videoUri.toString())
                        videoInfo.hasAudio = recordAudio
                        videoList.add(videoInfo)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return videoList
        }

        /**
         * Works like getVideoListFormCursor for the card's Movies folder, with the same skip and
         * delete rules, but appends to storeList. The outer try means a failing query leaves
         * storeList holding only what it had before.
         */
        private fun getSDCardVideoList(context: Context?, storeList: MutableList<VideoInfo>): MutableList<VideoInfo> {
            val dirArray =
                context?.getExternalMediaDirs()
            if (context == null || dirArray == null || dirArray.size <= 1) {
                return storeList
            }
            try {
                val fileDir =
                    File(
                        dirArray[1],
                        File.separator + "Nuts Recorder" + File.separator + Environment.DIRECTORY_MOVIES
                    )
                if (fileDir.listFiles() != null) {
                    val filterPair = sdCardVideoFilter(context)
                    val videoPath = filterPair.first
                    val videoArgs = filterPair.second
                    val videoCursor: Cursor? = context.contentResolver?.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        VideoInfo.EXTERNAL_PROJECTION_VIDEO,
                        videoPath,
                        videoArgs,
                        MediaStore.Video.Media._ID + " desc"
                    )
                    videoCursor?.forEachRow {
                        try {
                            val videoInfo = VideoInfo.create4Cursor(context, it)
                            val currentVideo = RecorderManager.currentVideo
                            if (currentVideo?.path == videoInfo.path) {
                                return@forEachRow
                            }
                            if (videoInfo.duration == 0L) {
                                deleteMediaFile(context, videoInfo.videoUri) { }
                            } else {
                                val recordAudio =
                                    SettingsManager.getBooleanPreference(videoInfo.videoUri.toString())
                                videoInfo.hasAudio = recordAudio
                                storeList.add(videoInfo)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    videoCursor?.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return storeList
        }

        /**
         * The result holds primary-storage videos first, then card videos. Each part is ordered by
         * _ID descending within itself, so the combined list is not sorted as a whole.
         */
        fun getVideoList(context: Context?): MutableList<VideoInfo> {
            val list =
                getVideoListFormCursor(context)
            return getSDCardVideoList(context, list)
        }

        /**
         * Same composition as getVideoList: primary-storage images first, then the card images
         * appended.
         */
        fun getImageList(context: Context?): MutableList<ImageInfo> {
            val list =
                getImageListFromCursor(context)
            return getSDCardImageListFromCursor(context, list)
        }

        /**
         * Reads a single video by Uri. The projection is the external one only when the
         * "is_used_sd_card" preference is true and a second media dir exists. Every row overwrites
         * videoInfo, so the last row wins. Returns null for a null Uri or an empty cursor.
         */
        @SuppressLint("Recycle")
        fun getVideoByUri(context: Context, uri: Uri?): VideoInfo? {
            var videoInfo: VideoInfo? = null
            val sp =
                PreferenceManager.getDefaultSharedPreferences(context)
            val isUseSD = sp.getBoolean("is_used_sd_card", false)
            uri?.apply {
                var videoCursor: Cursor?
                videoCursor = context.contentResolver?.query(
                    this,
                    if (isUseSD && (context.getExternalMediaDirs()).size > 1) VideoInfo.EXTERNAL_PROJECTION_VIDEO else VideoInfo.INTERNAL_PROJECTION_VIDEO,
                    null,
                    null,
                    null
                )
                videoCursor?.forEachRow {
                    videoInfo = VideoInfo.create4Cursor(context, it)
                }
            }
            return videoInfo
        }

        /**
         * Reads an image by Uri. It chooses the projection by the same preference and media dir
         * rules as getVideoByUri. The last row wins, an exception keeps the value read so far, and
         * the cursor is closed in finally.
         */
        fun getImageByUri(context: Context, uri: Uri?): ImageInfo? {
            var result: ImageInfo? = null
            val sp =
                PreferenceManager.getDefaultSharedPreferences(context)
            val isUseSD = sp.getBoolean("is_used_sd_card", false)
            uri?.apply {
                val cursor: Cursor? = context.contentResolver?.query(
                    this,
                    if (isUseSD && (context.getExternalMediaDirs()).size > 1) ImageInfo.externalProjection else ImageInfo.internalProjection,
                    null,
                    null,
                    null
                )
                try {
                    cursor?.forEachRow {
                        result = ImageInfo.fromCursor(context, it)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                } finally {
                    cursor?.close()
                }
            }
            return result
        }

        /**
         * From Q on, existence means that querying the Uri returns at least one row. It tries the
         * internal projection first and then the external one, and closes each cursor before the
         * next step. Before Q, only the file at videoInfo.path is checked on disk.
         */
        fun videoExists(context: Context, videoInfo: VideoInfo): Boolean {
            if (isAndroidQOrLater()) {
                var videoCursor: Cursor?
                videoCursor = context.contentResolver?.query(
                    videoInfo.videoUri,
                    VideoInfo.INTERNAL_PROJECTION_VIDEO,
                    null,
                    null,
                    null
                )
                if ((videoCursor != null && (videoCursor.count > 0))) {
                    videoCursor.close()
                    return true
                } else {
                    videoCursor?.close()
                    videoCursor = context.contentResolver?.query(
                        videoInfo.videoUri,
                        VideoInfo.EXTERNAL_PROJECTION_VIDEO,
                        null,
                        null,
                        null
                    )
                    if ((videoCursor != null && (videoCursor.count > 0))) {
                        videoCursor.close()
                        return true
                    }
                    videoCursor?.close()
                }
            } else {
                val file = File(videoInfo.path)
                if (file.exists()) {
                    return true
                }
            }
            return false
        }

        /**
         * Deletes a media row and, when possible, its file. It returns true if the file or at
         * least one row was deleted. A SecurityException goes to the security callback. Any other
         * exception is printed, and the result is whatever isDelete held at that point.
         */
        @SuppressLint("Range")
        fun deleteMediaFile(
            context: Context, uri: Uri?,
            security: (securityException: SecurityException) -> Unit
        ): Boolean {
            var isDelete = false
            uri?.apply {
                try {
                    // Delete
                    var mediaCursor: Cursor?
                    try {
                        // The video projection is tried first. If that query throws, the same Uri
                        // is queried again with the image projection, so one method serves both
                        // tables.
                        mediaCursor = context.contentResolver?.query(
                            this,
                            VideoInfo.EXTERNAL_PROJECTION_VIDEO,
                            null,
                            null,
                            null
                        )
                    } catch (e: Exception) {
                        mediaCursor = context.contentResolver?.query(
                            this,
                            ImageInfo.externalProjection,
                            null,
                            null,
                            null
                        )
                    }
                    // The row's DATA path is read only from the first row. An empty path or a
                    // missing file skips the file delete and leaves the work to the row delete
                    // below.
                    if ((mediaCursor != null) && (mediaCursor.count > 0)) {
                        try {
                            if (mediaCursor.moveToFirst()) {
                                val path =
                                    mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Video.Media.DATA))
                                if (path.isNotEmpty()) {
                                    val file = File(path)
                                    if (file.exists() && file.isFile) {
                                        isDelete = file.delete()
                                        // The result of this row delete is ignored. At this point
                                        // isDelete reflects only whether the file itself was
                                        // removed.
                                        context.contentResolver.delete(this, null, null)
                                        if (isDelete) {
                                            // Sends a scan broadcast for the Uri only after the
                                            // file is really gone, so the system index can drop
                                            // the entry.
                                            scanMediaFile(context, this)
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            mediaCursor.close()
                        }
                    }
                    // Fallback for no path, a missing file or a failed file delete: the row is
                    // deleted through the resolver, and success means at least one row was
                    // removed. For example, a row with an empty DATA value goes straight here, and
                    // removing 1 row returns true.
                    if (!isDelete) {
                        val deleteRow = context.contentResolver.delete(
                            this,
                            null,
                            null
                        )
                        isDelete = deleteRow > 0
                    }
                } catch (e: SecurityException) {
                    security.invoke(e)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            return isDelete
        }

        /**
         * Finish Video
         */
        fun finishPendingVideo(
            context: Context,
            displayName: String,
            uri: Uri,
            duration: Long,
        ): Boolean {
            // Uses two updates. The first sets IS_PENDING to 1. The second clears it, writes the
            // duration, and sets the display name with every occurrence of the suffix literal
            // removed, so "rec<suffix>.mp4" becomes "rec.mp4". Only the second update decides the
            // result. Any exception returns false.
            var isSuccess = false
            try {
                val values = ContentValues()
                values.put(MediaStore.Video.Media.IS_PENDING, 1)
                context.contentResolver.update(uri, values, null, null)
                values.clear()
                values.put(MediaStore.Video.Media.IS_PENDING, 0)
                values.put(
                    MediaStore.Video.Media.DISPLAY_NAME,
                    displayName.replace(".fenvaro", "")
                )
                values.put(MediaStore.Video.Media.DURATION, duration)
                isSuccess =
                    context.contentResolver.update(uri, values, null, null) > 0
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return isSuccess
        }

        /**
         * The recorder has closed the file: on Q and later the row stops being pending.
         */
        fun finishPending(context: Context, uri: Uri) {
            // IS_PENDING exists only from Q on, so older versions return without an update.
            if (!isAndroidQOrLater()) return
            try {
                val values = ContentValues()
                values.put(MediaStore.Video.Media.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * update Video
         */
        fun updateVideoMetadata(
            context: Context,
            displayName: String,
            uri: Uri,
            duration: Long,
            size: Long,
            modified: Long,
        ): Boolean {
            var isSuccess = false
            try {
                // From Q on, the same two-step pending switch as finishPendingVideo is used, with
                // size and date modified also written. MediaStore stores DATE_MODIFIED in seconds
                // since the epoch, so modified must be passed in seconds.
                if (isAndroidQOrLater()) {
                    val values = ContentValues()
                    values.put(MediaStore.Video.Media.IS_PENDING, 1)
                    context.contentResolver.update(uri, values, null, null)
                    values.clear()
                    values.put(MediaStore.Video.Media.IS_PENDING, 0)
                    values.put(
                        MediaStore.Video.Media.DISPLAY_NAME,
                        displayName.replace(".fenvaro", "")
                    )
                    values.put(MediaStore.Video.Media.DURATION, duration)
                    values.put(MediaStore.Video.Media.SIZE, size)
                    values.put(MediaStore.Video.Media.DATE_MODIFIED, modified)
                    isSuccess = context.contentResolver.update(uri, values, null, null) > 0
                } else {
                    // Before Q, only duration, size and modification date are written. The display
                    // name is left as it is.
                    val values = ContentValues()
                    values.put(MediaStore.Video.Media.DURATION, duration)
                    values.put(MediaStore.Video.Media.SIZE, size)
                    values.put(MediaStore.Video.Media.DATE_MODIFIED, modified)
                    isSuccess = context.contentResolver.update(uri, values, null, null) > 0
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return isSuccess
        }

        /**
         * Renames a video. displayName is given without an extension, and ".mp4" is added where
         * needed. A SecurityException goes to the callback and returns false, as does any other
         * exception.
         */
        fun renameVideo(
            context: Context,
            videoInfo: VideoInfo,
            displayName: String,
            security: (se: SecurityException) -> Unit
        ): Boolean {
            try {
                var isSuccess = false
                if (isAndroidQOrLater()) {
                    val path = videoInfo.path
                    val filePath =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                            .absolutePath
                    // Only paths inside the public Movies directory are renamed through
                    // MediaStore. Card paths and other folders fall through to the file rename
                    // below.
                    if (path.contains(filePath)) {
                        val values = ContentValues()
                        values.put(MediaStore.Video.Media.IS_PENDING, 1)
                        context.contentResolver.update(videoInfo.videoUri, values, null, null)
                        values.clear()
                        values.put(MediaStore.Video.Media.IS_PENDING, 0)
                        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
                        isSuccess = context.contentResolver.update(
                            videoInfo.videoUri,
                            values,
                            null,
                            null
                        ) > 0
                        // After a successful update, the in-memory VideoInfo is kept in step. Its
                        // display name gets ".mp4" added, and its path becomes the old parent plus
                        // "<displayName>.mp4". For example, ".../Movies/<folder>/a.mp4" renamed to
                        // "b" becomes ".../Movies/<folder>/b.mp4".
                        if (isSuccess) {
                            videoInfo.displayName = "$displayName.mp4"
                            val newPath = File(File(videoInfo.path).parentFile, "$displayName.mp4").path
                            videoInfo.path = newPath
                        }
                        // Returns here whether the update worked or not, so a failed MediaStore
                        // rename never falls back to renaming the file.
                        return isSuccess
                    }
                }
                // The new name stays in the same folder as the old file. If the file is missing,
                // the method returns false without touching MediaStore or videoInfo.
                val file = File(videoInfo.path)
                val videoPath = File(file.parentFile, "$displayName.mp4").path
                if (file.exists()) {
                    // Before Q, the MediaStore row is updated only after the file rename succeeds,
                    // and its result decides success. From Q, outside Movies, only the file rename counts.
                    isSuccess = file.renameTo(File(videoPath))
                    if (isSuccess && !isAndroidQOrLater()) {
                        val values = ContentValues()
                        values.put(MediaStore.Video.Media.TITLE, displayName)
                        values.put(MediaStore.Video.Media.DATA, videoPath)
                        isSuccess = context.contentResolver.update(
                            videoInfo.videoUri,
                            values,
                            null,
                            null
                        ) > 0
                    }
                    // On this path, videoInfo.displayName is set to the bare name, while the path
                    // carries the ".mp4" file name.
                    if (isSuccess) {
                        videoInfo.displayName = displayName
                        videoInfo.path = videoPath
                    }
                }
                return isSuccess
            } catch (e: SecurityException) {
                security.invoke(e)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return false
        }

        /**
         * Sends an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast with the Uri as its data and returns
         * at once. No result or completion comes back to the caller.
         */
        fun scanMediaFile(context: Context, uri: Uri) {
            val mediaScanIntent =
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            mediaScanIntent.addCategory(Intent.CATEGORY_DEFAULT)
            mediaScanIntent.setData(uri)
            context.sendBroadcast(mediaScanIntent)
        }
    }
}
