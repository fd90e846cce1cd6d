/*
 * Builds argument lists for the audio tools, leaving out the output path. Each builder first hands
 * its listener to CommandExecutor.prepare together with an expected length, then gives the
 * arguments to the caller's function. Only generateWaveImage runs its command itself. execute and
 * cancel pass straight through to CommandExecutor.
 */
package transcode

import command.CommandExecutor
import command.CommandListener
import java.util.Locale

/** ffmpeg argument lists for the audio tools; the encoder follows the output's extension. */
object AudioCommandRunner {
    fun concat(paths: List<String>, cachePath: String, obs: CommandListener, f: (List<String>) -> Unit) {
        // Makes one stream label per input, in order. Three paths give [0:a][1:a][2:a] and the
        // filter concat=n=3:v=0:a=1[a], whose output is selected with -map.
        val inputs = paths.indices.joinToString("") { "[$it:a]" }
        CommandExecutor.prepare(obs, 0)
        f(inputs(paths) + listOf("-filter_complex", "${inputs}concat=n=${paths.size}:v=0:a=1[a]", "-map", "[a]"))
    }

    fun format(inputPath: String, cachePath: String, obs: CommandListener, f: (List<String>) -> Unit) {
        CommandExecutor.prepare(obs, 0)
        // -vn drops any video stream, so only the audio is converted.
        f(listOf("-i", inputPath, "-vn"))
    }

    /** Mixes the inputs into one track as long as the longest. */
    fun merge(paths: List<String>, cachePath: String, obs: CommandListener, f: (List<String>) -> Unit) {
        CommandExecutor.prepare(obs, 0)
        f(inputs(paths) + listOf("-filter_complex", "amix=inputs=${paths.size}:duration=longest", "-vn"))
    }

    /** [startMs]..[endMs] at [volume] (1 = as is) with fades of [fadeIn]/[fadeOut] seconds. */
    fun clip(
        path: String, cachePath: String, startMs: Long, endMs: Long, volume: Float, fadeIn: Float, fadeOut: Float,
        obs: CommandListener, f: (List<String>) -> Unit
    ) {
        // Length in seconds: 2000..12000 ms gives 10.0.
        val length = (endMs - startMs) / 1000f
        val filters = mutableListOf("volume=$volume")
        if (fadeIn > 0) filters += "afade=t=in:st=0:d=$fadeIn"
        // The fade-out ends at the clip's end. A 10 s clip with fadeOut 3 starts the fade at 7.0,
        // and a fade longer than the clip starts at 0.
        if (fadeOut > 0) filters += "afade=t=out:st=${(length - fadeOut).coerceAtLeast(0f)}:d=$fadeOut"
        // Passes the clip length in milliseconds, where the other builders pass 0.
        CommandExecutor.prepare(obs, endMs - startMs)
        // Seek and length are written with three decimals and a dot in any device locale, for
        // example -ss 2.000 -t 10.000.
        f(
            listOf(
                "-ss", "%.3f".format(Locale.US, startMs / 1000f), "-t", "%.3f".format(Locale.US, length), "-i", path, "-vn",
                "-af", filters.joinToString(",")
            )
        )
    }

    /** One picture of the waveform, [width]x[height], drawn in [color] ("#RRGGBB"). */
    fun generateWaveImage(
        inputPath: String, cachePath: String, obs: CommandListener, imagePath: String, width: Int, height: Int,
        imageFormat: String, density: Int, color: String
    ) {
        CommandExecutor.prepare(obs, 0)
        CommandExecutor.run(
            listOf(
                "-i", inputPath, "-filter_complex", "showwavespic=s=${width}x$height:colors=$color",
                "-frames:v", "1", "-f", "image2", "-c:v", imageFormat
            ),
            imagePath
        )
    }

    fun execute(cmd: List<String>, outputPath: String, timeoutMs: Long, retry: Int) {
        CommandExecutor.run(cmd, outputPath, timeoutMs, retry)
    }

    fun cancel(listener: CommandListener?) {
        CommandExecutor.cancel(listener)
    }

    private fun inputs(paths: List<String>) = paths.flatMap { listOf("-i", it) }
}
