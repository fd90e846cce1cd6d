/*
 * Builds ffmpeg input and filter arguments for a time range of a video and registers the listener
 * and expected output duration with CommandExecutor. It then lets the caller's lambda finish the
 * list and runs it, taking the lambda's last element as the output path.
 */
package command

import java.io.File
import java.util.Locale

/** ffmpeg argument lists for cutting and compressing; the caller's lambda adds the output. */
object VideoCommandHelper {
    /** [startMs]..[endMs] of the source at [speed], scaled to [targetW]x[targetH] (0: as is). */
    fun cutVideo(
        path: String, cachePath: String, startMs: Long, endMs: Long, speed: Float, targetW: Int, targetH: Int,
        lis: CommandListener, f: (List<String>) -> List<String>
    ) {
        val filters = mutableListOf("setpts=PTS/$speed")
        if (targetW > 0 && targetH > 0) filters += "scale=$targetW:$targetH"
        val cmd = trim(path, startMs, endMs) + listOf("-vf", filters.joinToString(","), "-af", "atempo=$speed")
        // Output duration is the range divided by speed: 1500..4000 ms at 2.0 gives 2500 / 2.0 =
        // 1250 ms for progress.
        CommandExecutor.prepare(lis, ((endMs - startMs) / speed).toLong())
        val out = f(cmd)
        CommandExecutor.run(out, out.last())
    }

    /** Re-encodes at [bitrate] bits/s and [w]x[h]. */
    fun compressVideo(
        path: String, cachePath: String, bitrate: Int, w: Int, h: Int, startMs: Long, endMs: Long, speed: Float,
        lis: CommandListener, f: (List<String>) -> List<String>
    ) {
        val cmd = trim(path, startMs, endMs) + listOf(
            "-vf", "scale=$w:$h,setpts=PTS/$speed", "-af", "atempo=$speed", "-b:v", bitrate.toString()
        )
        CommandExecutor.prepare(lis, ((endMs - startMs) / speed).toLong())
        val out = f(cmd)
        CommandExecutor.run(out, out.last())
    }

    /** Adds the output file `<folder>/<subFolder>/<title>.mp4`. */
    fun appendOutput(cmd: List<String>, title: String, folder: String, subFolder: String): List<String> =
        cmd + (folder + File.separator + subFolder + File.separator + title + ".mp4")

    /**
     * Placing -ss and -t before -i makes ffmpeg seek and limit the input; Locale.US keeps a dot as
     * decimal separator, so 1500 ms becomes 1.500.
     */
    fun trim(path: String, startMs: Long, endMs: Long): List<String> =
        listOf("-ss", "%.3f".format(Locale.US, startMs / 1000f), "-t", "%.3f".format(Locale.US, (endMs - startMs) / 1000f), "-i", path)
}
