// Stand-in for the mobile ffmpeg library the editing tools ran their argument lists with: it runs
// Debian's /usr/bin/ffmpeg (apt package ffmpeg) with the same arguments in a child process.
package ffmpeg

import android.net.Uri
import command.CommandListener
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object FFmpegRunner {
    private class Run(val output: String) {
        @Volatile var process: Process? = null
        @Volatile var cancelled = false
    }

    private val runs = ConcurrentHashMap<Any, Run>()

    /**
     * Runs `ffmpeg -y <args>` on a worker thread; progress comes from `-progress pipe:1` against
     * [durationMs] (probed from the first input when 0). A failed run is tried [retry] more times;
     * a run longer than [timeoutMs] (0: no limit) is killed and fails.
     */
    fun run(args: List<String>, output: String, durationMs: Long, listener: CommandListener, timeoutMs: Long, retry: Int) {
        val run = Run(output)
        runs[listener] = run
        thread(name = "ffmpeg") {
            var ok = false
            try {
                val input = args.map { resolve(it) }
                File(output).parentFile?.mkdirs()
                val total = if (durationMs > 0) durationMs else probe(input)
                var attempt = 0
                while (!ok && !run.cancelled && attempt++ <= retry) {
                    ok = exec(input, output, total, listener, timeoutMs, run)
                }
            } catch (e: Exception) {
                ok = false
            }
            runs.remove(listener, run)
            when {
                run.cancelled -> {
                    File(output).delete()
                    listener.onCancel()
                }
                ok -> listener.onSuccess()
                else -> {
                    File(output).delete()
                    listener.onFailure()
                }
            }
        }
    }

    fun cancel(listener: Any?) {
        val run = runs[listener ?: return] ?: return
        run.cancelled = true
        run.process?.destroyForcibly()
    }

    private fun exec(args: List<String>, output: String, totalMs: Long, listener: CommandListener, timeoutMs: Long, run: Run): Boolean {
        val cmd = listOf("ffmpeg", "-hide_banner", "-nostdin", "-y", "-progress", "pipe:1", "-nostats", "-loglevel", "error") + args
        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        run.process = process
        if (run.cancelled) process.destroyForcibly()
        val started = System.currentTimeMillis()
        val reader = thread(name = "ffmpeg-progress") {
            process.inputStream.bufferedReader().forEachLine { line ->
                if (line.startsWith("out_time_us=") && totalMs > 0) {
                    val us = line.substringAfter('=').toLongOrNull() ?: return@forEachLine
                    listener.onProgress((us / 1000f / totalMs).coerceIn(0f, 1f))
                }
            }
        }
        val finished = if (timeoutMs > 0) {
            process.waitFor(timeoutMs - (System.currentTimeMillis() - started), TimeUnit.MILLISECONDS)
        } else {
            process.waitFor(); true
        }
        if (!finished) process.destroyForcibly().waitFor()
        reader.join(1000)
        return finished && process.exitValue() == 0 && File(output).length() > 0
    }

    /** The length in ms of the first `-i` input, from ffprobe; 0 when unknown. */
    private fun probe(args: List<String>): Long {
        val input = args.getOrNull(args.indexOf("-i") + 1)?.takeIf { args.contains("-i") } ?: return 0
        return info(input)[0]
    }

    /** [path]'s length in ms and its first picture's width and height, from ffprobe; 0 where unknown. */
    fun info(path: String): List<Long> {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "format=duration:stream=width,height",
            "-of", "default=nw=1", path).start()
        val values = p.inputStream.bufferedReader().readLines().associate { it.substringBefore('=') to it.substringAfter('=').toDoubleOrNull() }
        p.waitFor()
        return listOf((values["duration"] ?: 0.0) * 1000, values["width"] ?: 0.0, values["height"] ?: 0.0).map { it.toLong() }
    }

    /** A content:// input is copied to a cache file first: ffmpeg reads files only. */
    private fun resolve(arg: String): String {
        if (!arg.startsWith("content://")) return arg
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as android.content.Context
        val file = File.createTempFile("input", null, app.cacheDir)
        app.contentResolver.openInputStream(Uri.parse(arg))!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.path
    }

    /** Splits a command line on blanks, keeping quoted parts whole. */
    fun split(line: String): List<String> =
        Regex("\"([^\"]*)\"|'([^']*)'|(\\S+)").findAll(line).map { m -> m.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: "" }.toList()
}
