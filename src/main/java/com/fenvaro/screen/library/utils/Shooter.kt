/*
 * Captures one screen frame through a MediaProjection and saves it as a JPEG in the media store.
 * startProjection or capture stores the projection in the object's shared fields and registers a
 * stop callback. startShoot then mirrors the screen into an ImageReader through a virtual display,
 * waits, copies the latest frame into a bitmap and hands it on. saveTimestampedBitmap and
 * saveBitmap insert a MediaStore entry and write the JPEG either through the content resolver or
 * straight to a file on a second external media directory. All methods share the projection,
 * reader, display and callback fields, so starting a capture while another is pending replaces
 * them.
 */
package com.fenvaro.screen.library.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.MediaScannerConnection
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import com.fenvaro.screen.library.R
import com.fenvaro.screen.library.recorder.RecorderManager
import display.ScreenUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Shooter {

    /**
     * Set by startProjection or capture, and cleared either by ProjectionStopCallback.onStop or by
     * the keep-projection branch of startShoot.
     */
    private var mediaProjection: MediaProjection? = null
    private var projectionCallback: MediaProjection.Callback? = null
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null

    /**
     * Shoots one frame and saves it under a timestamped name; showShoot later receives the saved
     * Uri, or null if the insert failed.
     */
    fun startProjection(
        context: Context,
        projection: MediaProjection?,
        beforeShoot: () -> Unit,
        afterShoot: () -> Unit,
        showShoot: (Context, Uri?) -> Unit,
    ) {
        mediaProjection = projection
        projectionCallback = ProjectionStopCallback()
        // The main-looper handler makes onStop run on the main thread.
        mediaProjection?.registerCallback(projectionCallback!!, Handler(Looper.getMainLooper()))
        startShoot(context, beforeShoot, afterShoot) { data ->
            saveTimestampedBitmap(context, showShoot, data)
        }
    }


    /**
     * Runs when the projection stops, including after mediaProjection.stop() in startShoot, and
     * releases the shared display and reader. It reads the object's fields, not state of its own
     * instance, so it unregisters whichever callback is stored at that moment.
     */
    class ProjectionStopCallback : MediaProjection.Callback() {

        override fun onStop() {
            super.onStop()
            virtualDisplay?.let {
                it.surface = null
                it.release()
            }
            virtualDisplay = null
            imageReader?.close()
            imageReader = null
            mediaProjection?.unregisterCallback(projectionCallback!!)
            projectionCallback = null
            mediaProjection = null
        }
    }


    /**
     * One capture for RecordingSession: the frame goes to onCaptured (the caller saves it), or
     * onFailed when no frame came; the projection is kept while a recording holds it.
     */
    fun capture(
        context: Context,
        projection: MediaProjection,
        keepProjection: Boolean,
        onFailed: () -> Unit,
        onCaptured: (Bitmap) -> Unit,
    ) {
        // Same setup as startProjection, but the frame goes to the caller unsaved and no before or
        // after hooks run.
        mediaProjection = projection
        projectionCallback = ProjectionStopCallback()
        projection.registerCallback(projectionCallback!!, Handler(Looper.getMainLooper()))
        startShoot(context, {}, {}, onFailed, keepProjection, onCaptured)
    }

    /**
     * Expects mediaProjection to be set first. If it is not, no virtual display is created, no
     * frame arrives and onFailed fires.
     */
    fun startShoot(
        context: Context,
        beforeShoot: () -> Unit,
        afterShoot: () -> Unit,
        onFailed: () -> Unit = {},
        keepProjection: Boolean = false,
        callback: (Bitmap) -> Unit,
    ) {
        // With maxImages set to 1, acquireLatestImage can only return the single buffered frame,
        // sized to the screen.
        imageReader = ImageReader.newInstance(
            ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight(),
            PixelFormat.RGBA_8888, 1
        )
        // AUTO_MIRROR copies the default display's content into the reader's surface.
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "nuts_screen_shoot",
            ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight(),
            context.resources.displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader?.surface, null, null
        )
        // Runs synchronously on the calling thread before the 800 ms wait begins.
        beforeShoot()
        GlobalScope.launch(Dispatchers.IO) {
            // Gives the virtual display time to render a frame. If no frame is ready, image is
            // null: afterShoot and callback are skipped (onFailed is told); the display, reader and
            // callback are released below either way.
            delay(800L)
            val image = imageReader?.acquireLatestImage()
            // Only onFailed is posted to the main thread; afterShoot and callback below run on the
            // IO dispatcher thread.
            if (image == null) launch(Dispatchers.Main) { onFailed() }
            image?.let {
                val width = image.width
                val height = image.height
                val planes = image.planes
                val buffer = planes[0].buffer
                val pixelStride = planes[0].pixelStride
                val rowStride = planes[0].rowStride
                val rowPadding = rowStride - pixelStride * width
                val src = Bitmap.createBitmap(
                    width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888
                )
                src.copyPixelsFromBuffer(buffer)
                val bitmap = Bitmap.createBitmap(src, 0, 0, width, height)
                // The image is closed once its pixels are copied; the cropped bitmap does not
                // depend on it.
                image.close()
                afterShoot()
                callback(bitmap)
            }
            // When the projection is kept, whether by request or because a recording is running,
            // only this capture's display and reader are released and the callback is detached,
            // leaving the projection alive. Otherwise stop() triggers onStop, which does the
            // release on the main thread.
            if (keepProjection || RecorderManager.isRecording) {
                virtualDisplay?.let {
                    it.surface = null
                    it.release()
                }
                virtualDisplay = null
                imageReader?.close()
                imageReader = null
                mediaProjection?.unregisterCallback(projectionCallback!!)
                projectionCallback = null
                mediaProjection = null
            } else {
                mediaProjection?.stop()
            }
        }
    }

    fun saveTimestampedBitmap(
        context: Context,
        showShoot: (Context, Uri?) -> Unit,
        data: Bitmap,
    ) {
        // Locale.US keeps the formatted timestamp in ASCII digits whatever the device locale is.
        val format = SimpleDateFormat(
            context.resources.getString(R.string.data_pattern), Locale.US
        )
        val name = format.format(Date()) + ".jpg"
        // The Uri returned by saveBitmap is discarded here; showShoot is the only way the result
        // gets out.
        saveBitmap(context, data, name, showShoot)
    }


    /**
     * There are two routes. With no SD card chosen, or only one external media directory, the
     * bytes go through the content resolver and showShoot is called at once. Otherwise the JPEG is
     * written as a plain file, scanned, and the entry is updated in addBitmapToAlbum. The bitmap
     * is recycled on every path that reaches the recycle checks, so the caller must not reuse it.
     */
    fun saveBitmap(
        context: Context,
        bitmap: Bitmap,
        fileName: String,
        showShoot: (Context, Uri?) -> Unit,
    ): Uri? {
        var uri: Uri? = null
        try {
            val useSdCard = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("is_used_sd_card", false)
            // Index 1 of externalMediaDirs exists only when there are at least two entries, hence
            // the size check.
            val folder = getSaveDirectory(context, useSdCard && context.externalMediaDirs.size > 1)
            val path = folder.absolutePath + File.separator + fileName
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // Without a separate SD card, newer systems place the file by a relative path under DCIM.
            if (ScreenUtils.isAtLeastQ() && (!useSdCard || context.externalMediaDirs.size == 1)) {
                values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DCIM + "/Nuts Recorder/"
                )

            } else {
                // Before Q, or on the SD route, the entry names an absolute file path along with
                // the image's dimensions and modification time in seconds.
                values.put(MediaStore.MediaColumns.DATA, path)
                values.put(MediaStore.MediaColumns.WIDTH, bitmap.width)
                values.put(MediaStore.MediaColumns.HEIGHT, bitmap.height)
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            }
            // Save the image and get a URI associated with it.
            try {
                uri = context.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                )
            } catch (e: Exception) {
                // The fallback inserts only the name and MIME type, with no path columns.
                uri = insertMediaStoreEntry(context, fileName)
            }
            if (uri != null) {
                if (!useSdCard || context.externalMediaDirs.size == 1) {
                    val outputStream = context.contentResolver.openOutputStream(uri)
                    if (outputStream != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        outputStream.close()
                    }
                } else {
                    writeBitmapToFile(path, bitmap)
                }
            }
            // Recycled even when uri is null and nothing was written.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }

            if (!useSdCard || context.externalMediaDirs.size == 1) {
                showShoot(context, uri)
                RecorderManager.notifyUri(uri)
            } else {
                // On the SD route showShoot waits until the scanner has indexed the file; the
                // lambda's path and uri shadow the outer ones.
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(path),
                    null
                ) { path: String?, uri: Uri? ->
                    addBitmapToAlbum(
                        context,
                        values,
                        showShoot,
                        path,
                        uri
                    )
                }
            }
        } catch (e: Exception) {
            // The bitmap is recycled here too, and uri is returned even if it was set before the
            // exception.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
            e.printStackTrace()
        }
        return uri
    }

    /**
     * A retry with only the minimal columns; any failure is printed and becomes null.
     */
    fun insertMediaStoreEntry(context: Context, fileName: String): Uri? {
        return try {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }


    /**
     * Reapplies the original column values to the scanned entry on an IO thread. If the scanner
     * passed a null uri, the !! throws, the exception is caught, and showShoot is never called.
     */
    fun addBitmapToAlbum(
        context: Context,
        values: ContentValues,
        showShoot: (Context, Uri?) -> Unit,
        path: String?,
        uri: Uri?,
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                context.contentResolver.update(uri!!, values, null, null)
                showShoot(context, uri)
                RecorderManager.notifyUri(uri)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private val SDCARD_FILE_NAME = "Nuts Recorder"
    /**
     * The result of mkdirs is ignored, so the returned folder may not exist.
     */
    fun getSaveDirectory(context: Context, useSdCard: Boolean): File {
        val directory: File
        val folder: File

        if (!useSdCard) {
            // save to external path, DCIM
            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            folder = File(directory, SDCARD_FILE_NAME)
            if (!folder.exists()) {
                folder.mkdirs()
            }
        } else {
            // save to the second external media directory (SD card)
            folder = File(
                context.externalMediaDirs[1],
                SDCARD_FILE_NAME + File.separator + Environment.DIRECTORY_PICTURES
            )
            if (!folder.exists()) {
                folder.mkdirs()
            }
        }
        return folder
    }

    /**
     * Every failure is printed and swallowed. A null stream skips compression, and nothing is
     * returned, so the caller cannot tell whether the file was written.
     */
    fun writeBitmapToFile(savePath: String, bitmap: Bitmap) {
        val outFile = File(savePath)
        try {
            outFile.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        var os: FileOutputStream? = null
        try {
            os = FileOutputStream(outFile)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (os != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
        }
        try {
            os?.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            os?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

}
