/*
 * Passes ffmpeg argument lists to FFmpegRunner along with the listener and expected duration that
 * a builder registered just before. prepare parks both in a per-thread slot, and run takes and
 * clears it. So every prepare serves one run, and that run must follow on the same thread.
 */
package command

import com.fenvaro.videotoolbase.Config
import ffmpeg.FFmpegRunner
import java.io.File

/**
 * Runs the argument lists the builders hand back. A builder names the listener and the input's
 * length with [prepare] just before it hands its list to the caller's lambda, and the lambda runs
 * it with one of the run calls on the same thread.
 */
object CommandExecutor {
    private class Pending(val listener: CommandListener, val durationMs: Long)

    /**
     * Per thread, so builders on separate threads keep their own listener; a second prepare before
     * run replaces the first.
     */
    private val pending = ThreadLocal<Pending>()

    fun prepare(listener: CommandListener, durationMs: Long) {
        pending.set(Pending(listener, durationMs))
    }

    /** Runs [cmd] writing [outputPath] (added last unless the list already ends with it). */
    fun run(cmd: List<String>, outputPath: String, timeoutMs: Long = Config.ffmpegTimeout, retry: Int = Config.ffmpegRetry) {
        val p = pending.get() ?: throw IllegalStateException("no listener for $cmd")
        pending.remove()
        // For example, a cmd ending in "/out/a.mp4" with that same outputPath is passed unchanged,
        // so the path is never doubled.
        val args = if (cmd.lastOrNull() == outputPath) cmd else cmd + outputPath
        FFmpegRunner.run(args, outputPath, p.durationMs, p.listener, timeoutMs, retry)
    }

    /** Re-encodes [inputPath] with the options in [cmd] (a command line, split on blanks). */
    fun transcode(
        inputPath: String, cmd: String, outputName: String, format: String, outputDir: String,
        listener: CommandListener, f: (List<String>) -> Unit
    ) {
        prepare(listener, 0)
        f(listOf("-i", inputPath) + FFmpegRunner.split(cmd))
    }

    fun runCommand(cmd: List<String>, name: String, outputDir: String, outputFormat: String) {
        run(cmd, outputDir + File.separator + name + "." + outputFormat)
    }

    /** Stops the run reported to [listener]; it ends with onCancel. */
    fun cancel(listener: Any?) {
        FFmpegRunner.cancel(listener)
    }
}
