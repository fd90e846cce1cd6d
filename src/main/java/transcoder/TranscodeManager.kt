/*
 * Builds a scaling re-encode argument list and hands the video length to CommandExecutor.prepare.
 * runTranscode runs a finished command into the output folder.
 */
package transcoder

import command.CommandExecutor
import command.CommandListener
import java.io.File

/** Plain re-encode of a video at a given size (format from the output's extension). */
object TranscodeManager {
    fun transcode(
        path: String, cachePath: String, width: Int, height: Int, durationMs: Long,
        lis: CommandListener, f: (List<String>) -> Unit
    ) {
        CommandExecutor.prepare(lis, durationMs)
        f(listOf("-i", path, "-vf", "scale=$width:$height"))
    }

    /** [name] is the output's file name with its extension. */
    fun runTranscode(cmd: List<String>, name: String, cacheDir: String, outputDir: String) {
        // Joins with one separator: a dir of /out and a name of a.mp4 give /out/a.mp4.
        CommandExecutor.run(cmd, outputDir + File.separator + name)
    }
}
