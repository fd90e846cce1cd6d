/*
 * Holds the editing tools' settings: the ffmpeg time limit and retry count, where each family of
 * tools saves, work folders, supported formats, and permissions by Android version. Saved results
 * go under the external storage root. Intermediate and scratch files go under the JVM temp
 * directory and are created whenever their path is requested.
 */
package com.fenvaro.videotoolbase

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File

/** Settings of the editing tools: ffmpeg limits, folders, output formats and permissions. */
object Config {
    /** Where one family of tools saves: `<root>/<dir>/<title>.<format>`. */
    class Output(val dir: String, val format: String)

    /** A run longer than this is stopped and fails (ms). */
    const val ffmpegTimeout = 10 * 60 * 1000L

    /** How many times a failed run is tried again. */
    const val ffmpegRetry = 1

    /** Audio results. */
    fun primaryOutput() = Output(Environment.DIRECTORY_MUSIC + "/Editor", "mp3")

    /** Pictures (GIF) results. */
    fun secondaryOutput() = Output(Environment.DIRECTORY_PICTURES + "/Editor", "gif")

    /** Video results. */
    fun tertiaryOutput() = Output(Environment.DIRECTORY_MOVIES + "/Editor", "mp4")

    /**
     * Output folders are joined to this root, so a video result lands in <root>/<Movies
     * dir>/Editor/<title>.mp4.
     */
    fun getRootPath(): String = Environment.getExternalStorageDirectory().path

    /** The folder under the root that video results go to. */
    fun getSubFolderPath(): String = tertiaryOutput().dir

    /** The folder video re-encodes are written to. */
    fun outputDir(): String = getRootPath() + File.separator + getSubFolderPath()

    /** Intermediate results (the inputs of a splice or mix once made alike). */
    fun getOutputDir(): String = work("out")

    /** Scratch files of the runs. */
    fun getTempDir(): String = work("tmp")

    /** The format intermediate results are written in. */
    fun getOutputFormat(): String = "wav"

    fun getCacheDirPath(context: Context): String = context.cacheDir.path

    fun videoFormats(): List<String> = listOf("mp4", "mkv", "mov", "avi")

    fun audioFormats(): List<String> = listOf("mp3", "m4a", "aac", "wav", "flac", "ogg")

    /**
     * The supported list is the audio formats only.
     */
    fun getSupportFormatList(): List<String> = audioFormats()

    /** Reading the user's media: READ_MEDIA_* from Android 13, the storage permissions before. */
    fun getRequiredPermissions(): Array<String> = when {
        // Versions are checked newest first. Android 13 and up ask for the three media
        // permissions, Android 10 to 12 for read only, and older versions also for write.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES
        )
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Deletes what the runs left behind. */
    fun cleanUp(context: Context) {
        // Both folders are removed with their contents. Each getter calls work(), which makes its
        // folder first, so a later call to either getter makes the folder again.
        File(getOutputDir()).deleteRecursively()
        File(getTempDir()).deleteRecursively()
    }

    /**
     * Every call runs mkdirs so callers can write at once. "tmp" gives
     * <java.io.tmpdir>/videotool/tmp.
     */
    private fun work(name: String): String =
        File(System.getProperty("java.io.tmpdir"), "videotool" + File.separator + name).apply { mkdirs() }.path
}
