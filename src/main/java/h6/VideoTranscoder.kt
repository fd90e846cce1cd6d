/*
 * Builds ffmpeg argument lists for single-video edits and hands them to a callback instead of
 * running them. Each builder first calls CommandExecutor.prepare with the listener and a length in
 * milliseconds: the range's length, the speed-adjusted duration, or 0 for a GIF. It then passes
 * the arguments to the callback, usually the trim arguments from VideoCommandHelper for the range
 * followed by the edit's own options. The caller adds an output path and passes the list to
 * execute, so prepare always runs before CommandExecutor.run.
 */
package h6

import command.CommandExecutor
import command.CommandListener
import command.VideoCommandHelper

/** ffmpeg argument lists for the single-video tools on the range [startMs]..[endMs] (the output path is added by [execute]). */
object VideoTranscoder {
    fun crop(
        path: String, startMs: Long, endMs: Long, cachePath: String, title: String, durationMs: Long, createTime: Long,
        cropW: Int, cropH: Int, cropX: Int, cropY: Int, lis: CommandListener, callback: (List<String>) -> Unit
    ) {
        CommandExecutor.prepare(lis, endMs - startMs)
        // crop=w:h:x:y keeps a cropW by cropH window whose top-left corner is at cropX, cropY; the
        // audio stream is copied unchanged.
        callback(VideoCommandHelper.trim(path, startMs, endMs) + listOf("-vf", "crop=$cropW:$cropH:$cropX:$cropY", "-c:a", "copy"))
    }

    fun reverse(
        path: String, startMs: Long, endMs: Long, cachePath: String, title: String, durationMs: Long, createTime: Long,
        lis: CommandListener, callback: (List<String>) -> Unit
    ) {
        CommandExecutor.prepare(lis, endMs - startMs)
        // Both tracks go through filters here, and ffmpeg cannot stream-copy a filtered stream, so
        // unlike crop and rotate there is no -c:a copy.
        callback(VideoCommandHelper.trim(path, startMs, endMs) + listOf("-vf", "reverse", "-af", "areverse"))
    }

    /** [rotation] in degrees clockwise (multiples of 90), then the flips. */
    fun rotate(
        path: String, startMs: Long, endMs: Long, cachePath: String, rotation: Int, flipH: Boolean, flipV: Boolean, title: String,
        durationMs: Long, createTime: Long, lis: CommandListener, callback: (List<String>) -> Unit
    ) {
        val filters = mutableListOf<String>()
        // Any angle is first folded into 0..359, so -90 becomes 270 and 450 becomes 90; an angle
        // that is not a multiple of 90 adds no rotation filter.
        when ((rotation % 360 + 360) % 360) {
            // In ffmpeg, transpose=1 turns the frame clockwise and transpose=2 counter-clockwise,
            // which equals 270 clockwise.
            90 -> filters += "transpose=1"
            // A half turn is the same picture as a horizontal flip followed by a vertical flip.
            180 -> filters += listOf("hflip", "vflip")
            270 -> filters += "transpose=2"
        }
        // The flips follow the rotation in the chain, so rotation 90 with flipH gives
        // "transpose=1,hflip".
        if (flipH) filters += "hflip"
        if (flipV) filters += "vflip"
        CommandExecutor.prepare(lis, endMs - startMs)
        // With no rotation and no flips the list is empty; ffmpeg's pass-through null filter keeps
        // the -vf value valid.
        callback(VideoCommandHelper.trim(path, startMs, endMs) + listOf("-vf", filters.ifEmpty { listOf("null") }.joinToString(","), "-c:a", "copy"))
    }

    fun speed(
        path: String, cachePath: String, speed: Float, title: String, durationMs: Long, createTime: Long,
        lis: CommandListener, callback: (List<String>) -> Unit
    ) {
        // A faster speed shortens the result: 10000 ms at speed 2 gives 5000. This edit takes the
        // whole file, with no trim range.
        CommandExecutor.prepare(lis, (durationMs / speed).toLong())
        // setpts=PTS/speed packs the frame timestamps closer together, and atempo changes the
        // audio tempo by the same factor.
        callback(listOf("-i", path, "-vf", "setpts=PTS/$speed", "-af", "atempo=$speed"))
    }

    /** The audio track alone; the encoder follows the output's extension. */
    fun toAudio(
        path: String, startMs: Long, endMs: Long, cachePath: String, title: String, durationMs: Long, createTime: Long,
        lis: CommandListener, callback: (List<String>) -> Unit
    ) {
        CommandExecutor.prepare(lis, endMs - startMs)
        // -vn drops the video stream, so only the audio reaches the output.
        callback(VideoCommandHelper.trim(path, startMs, endMs) + "-vn")
    }

    /** [quality] 1..100 sets the palette size (up to 256 colours). */
    fun toGif(
        path: String, startMs: Long, endMs: Long, cachePath: String, title: String, fps: Int, gifW: Int, gifH: Int,
        lis: CommandListener, quality: Int, callback: (List<String>) -> Unit
    ) {
        // This is integer arithmetic. Quality 50 gives 128 colours and quality 1 gives 2. Zero or
        // less is raised to 2, and anything above 100 is capped at 256.
        val colors = (256 * quality / 100).coerceIn(2, 256)
        CommandExecutor.prepare(lis, 0)
        // The frames are split in two: one copy builds a palette of at most colors entries, and
        // the other is mapped onto it. -loop 0 makes the GIF repeat forever.
        callback(
            VideoCommandHelper.trim(path, startMs, endMs) + listOf(
                "-filter_complex",
                "fps=$fps,scale=$gifW:$gifH,split[a][b];[a]palettegen=max_colors=$colors[p];[b][p]paletteuse", "-loop", "0"
            )
        )
    }

    fun execute(cmd: List<String>, outputPath: String, outputDir: String, tempDir: String) {
        // The output path goes to run separately from the argument list, which is why the builders
        // never include it.
        CommandExecutor.run(cmd, outputPath)
    }
}
