/*
 * Each batch method walks its items in order and checks for a cancel before each one. For an item,
 * prepare picks a unique name and path under <root>/<dir>, and runItem suspends until the command
 * and its save have called back. A main-thread step chosen like the command then reports the item.
 * singleTranscode first turns every input into a temporary track in the work folder, then joins
 * them with one command and deletes the temporaries.
 */
package com.fenvaro.videotoolbase.transition

import android.content.Context
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolbase.data.VideoItem
import command.CommandExecutor
import command.CommandListener
import ffmpeg.FFmpegRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import log.LogUtil
import transcode.AudioCommandRunner
import java.io.File

/**
 * Runs the tools' transcodes item by item through the pieces beside it: each item's command runs
 * while the caller waits, then its result is saved to the media store. Families: primary = audio
 * results, secondary = pictures (GIF), tertiary = videos; `desLink` picks the operation.
 */
object MediaTransitionHelper {
    /**
     * Log tag used when an item's transcode starts.
     */
    private const val TAG = "MediaTransitionHelper"

    /** What the sub-items of a splice or mix are made into before they are joined. */
    private const val SUB_ITEM_CMD = "-vn -ar 44100 -ac 2"

    /** Per-item events of a run, on the main thread; [isCancelled] is asked before each item. */
    interface TranscodeListener {
        /**
         * This is asked only between items, so it does not stop an item that is already running.
         */
        fun isCancelled(): Boolean

        fun onItemStarted(index: Int, mediaItem: MediaItem) {}

        fun onItemProgress(index: Int, mediaItem: MediaItem, progress: Float)

        fun onItemTranscoded(index: Int, originItem: MediaItem, savedItem: MediaItem)

        fun onItemError(index: Int, mediaItem: MediaItem)

        fun onItemFinished(index: Int, mediaItem: MediaItem)
    }

    fun interface TranscodeCallback {
        fun onTranscodeFinished(position: Int, item: VideoItem)
    }

    /** Kept on an item while its command runs, so the item's run can be stopped. */
    class CmdExecWrapper(private val listener: CommandListener) {
        /**
         * Cancelling is keyed by the listener the command was started with, so that listener must
         * be the one kept here.
         */
        fun cancel() = CommandExecutor.cancel(listener)
    }

    /** Audio results: desLink 1 = clip (range, volume, fades), else format (a video's sound). */
    suspend fun batchTranscodePrimary(
        context: Context, scope: CoroutineScope, items: List<MediaItem>, outputName: String?, output: Config.Output,
        desLink: Int, listener: TranscodeListener
    ) {
        for ((index, item) in items.withIndex()) {
            if (listener.isCancelled()) break
            // Only a single-item run takes the caller's name; with several items each keeps its
            // own title. An item's own format wins over the family default.
            val ext = prepare(item, output, item.format.ifEmpty { output.format }, if (items.size == 1) outputName else null)
            val save = TransitionAudioListener(scope, context, item.title, output.dir, item, ext)
            runItem(scope, item, index, listener, save) { cache, lis ->
                when {
                    desLink == 1 -> AudioClipStarter.startBaseAudioClip(item, cache, lis)
                    // Type 0 is a video, so its sound is extracted rather than reformatted.
                    item.mediaType == 0 -> VideoToAudioOperation(item)(item, cache, lis)
                    else -> AudioFormatStarter(item).formatAudio(item, cache, lis)
                }
            }
            // This runs after runItem returns. It repeats the start's choice of desLink and type
            // so the matching completion reports the item.
            withContext(Dispatchers.Main) {
                when {
                    desLink == 1 -> AudioClipCoroutine(listener, index, item).runSuspend()
                    item.mediaType == 0 -> VideoToAudioDone(listener, index, item).runOn()
                    else -> AudioFormatCoroutine(listener, index, item).runSuspend()
                }
            }
        }
    }

    /** Pictures: the GIF of each video. */
    suspend fun batchTranscodeSecondary(
        context: Context, scope: CoroutineScope, items: List<MediaItem>, outputName: String?, output: Config.Output,
        desLink: Int, listener: TranscodeListener
    ) {
        for ((index, item) in items.withIndex()) {
            if (listener.isCancelled()) break
            // Every item must be a VideoItem; any other item makes the cast throw and ends the
            // run.
            item as VideoItem
            val ext = prepare(item, output, output.format, if (items.size == 1) outputName else null)
            val save = ImageCmdExecListener(scope, context, item.title, output.dir, item, ext)
            runItem(scope, item, index, listener, save) { cache, lis -> VideoToGifOperation(item)(item, cache, lis) }
            withContext(Dispatchers.Main) { VideoToGifDone(listener, index, item).runOn() }
        }
    }

    /**
     * Videos: desLink 0 = cut (range, speed, size), 1 = compress, 2 = crop, 4 = rotate and flip,
     * 5 = speed, 6 = reverse, else a re-encode at the target size in the chosen format.
     */
    suspend fun batchTranscodeTertiary(
        context: Context, scope: CoroutineScope, items: List<MediaItem>, outputName: String?, output: Config.Output,
        desLink: Int, listener: TranscodeListener
    ) {
        for ((index, item) in items.withIndex()) {
            if (listener.isCancelled()) break
            item as VideoItem
            // Cut and compress always write mp4. Other operations use the item's format, else the
            // family's: "" with default mp4 gives mp4, and "mkv" gives mkv.
            val format = if (desLink <= 1) "mp4" else item.format.ifEmpty { output.format }
            val ext = prepare(item, output, format, if (items.size == 1) outputName else null)
            // Wraps the video save so its result, or null, is handed to runItem's done.
            val save: ((MediaItem?) -> Unit) -> Unit = { done ->
                VideoCmdExecListener(scope, context, item.title, output.dir, item, ext).invoke { done(it) }
            }
            runItem(scope, item, index, listener, save) { cache, lis ->
                when (desLink) {
                    0 -> VideoClipCutter(item)(item, cache, lis)
                    1 -> VideoCompressor(item)(item, cache, lis)
                    2 -> VideoCropOperation(item)(item, cache, lis)
                    4 -> VideoRotateOperation(item)(item, cache, lis)
                    5 -> VideoSpeedOperation(item)(item, cache, lis)
                    6 -> VideoReverseOperation(item)(item, cache, lis)
                    else -> TranscodeStarterLambda(item.deepCopy().apply { title = "${item.title}.$ext" })(item, cache, lis)
                }
            }
            withContext(Dispatchers.Main) {
                when (desLink) {
                    2 -> VideoCropDone(listener, index, item).runOn()
                    4 -> VideoRotateDone(listener, index, item).runOn()
                    5 -> VideoSpeedDone(listener, index, item).runOn()
                    6 -> VideoReverseDone(listener, index, item).runOn()
                    else -> listener.onItemFinished(index, item)
                }
            }
        }
    }

    /**
     * One audio result from all [items]: each is first made into a plain track in the work folder
     * (70 % of the progress), then desLink 2 splices them in order, 3 mixes them, into [mediaItem].
     */
    suspend fun singleTranscode(
        context: Context, scope: CoroutineScope, items: List<MediaItem>, outputName: String?, mediaItem: MediaItem,
        output: Config.Output, desLink: Int, listener: TranscodeListener
    ) {
        // Start is reported once, for the single result at index 0.
        withContext(Dispatchers.Main) { notifySingleAudioStart(listener, 0, mediaItem) }
        val parts = mutableListOf<String>()
        for ((index, item) in items.withIndex()) {
            // A cancel returns at once, before the join, and reports neither finish nor error.
            if (listener.isCancelled()) return
            // The time and index make each part's name unique, giving
            // <work>/out/<nanos>_<index>.wav.
            val sub = item.deepCopy().apply { title = "${System.nanoTime()}_$index" }
            // Suspends until the sub-item listener resumes with success or failure.
            val ok = suspendCancellableCoroutine { cont ->
                val lis = TransCodeSubItemCmdExecListener(cont, scope, sub, SingleAudioProgressUpdater(mediaItem, index, items, listener))
                // The listener is attached on the main thread while the command starts on the
                // current thread.
                scope.launch(Dispatchers.Main) { TransCodeSubItemSetListener(sub, lis).invoke(this) }
                // A cancelled wait runs the cancel handler for this part's command.
                cont.invokeOnCancellation(TransCodeSubItemCancelOnError(lis, scope, sub))
                SingleAudioCommandHandler(sub, SUB_ITEM_CMD).invoke(lis)
            }
            // The first failed part ends the whole run with one error at index 0.
            if (!ok) {
                withContext(Dispatchers.Main) { listener.onItemError(0, mediaItem) }
                return
            }
            // Parts are kept in input order, and a splice joins them in this order.
            parts += subItemOutput(sub)
        }
        // The format falls back in order: the result's own, then the first input's, then the
        // family's. ("", "m4a", mp3) gives m4a.
        val format = mediaItem.format.ifEmpty { items.firstOrNull()?.format.orEmpty() }.ifEmpty { output.format }
        val ext = prepare(mediaItem, output, format, outputName)
        val save = TransitionAudioListener(scope, context, mediaItem.title, output.dir, mediaItem, ext)
        // The join starts at 70 %, where the parts left off; runItem hands this value to the
        // command listener.
        mediaItem.progress = 0.7f
        runItem(scope, mediaItem, 0, listener, save) { cache, lis ->
            if (desLink == 3) AudioMergeStarter(parts, mediaItem).mergeAudio(mediaItem, cache, lis)
            else AudioConcatStarter(parts, mediaItem).concatAudio(mediaItem, cache, lis)
        }
        // The temporary tracks are deleted once the join's wait has ended.
        parts.forEach { File(it).delete() }
        withContext(Dispatchers.Main) {
            if (desLink == 3) AudioMergeCoroutine(listener, mediaItem).runSuspend()
            else AudioConcatCoroutine(listener, mediaItem).runSuspend()
        }
    }

    /**
     * Draws the waveform of [audioPath] into the picture [out] in [color] ("#RRGGBB" or
     * "#AARRGGBB"); [callback] runs once it is written. Returns [out], or null when it failed.
     */
    suspend fun generateWaveImage(context: Context, audioPath: String, out: String, color: String, callback: () -> Unit): String? {
        // An 9-character "#AARRGGBB" loses its alpha: "#80FF0000" becomes "#FF0000". Any other
        // length is passed as given.
        val rgb = if (color.length == 9) "#" + color.substring(3) else color
        val metrics = context.resources.displayMetrics
        val ok = suspendCancellableCoroutine { cont ->
            val observer = TranscodeCallback(cont)
            // A cancelled wait cancels the generator's command through the same observer.
            cont.invokeOnCancellation { AudioCommandRunner.cancel(observer) }
            WaveImgGenerator(
                audioPath, Config.getTempDir(), out, metrics.widthPixels, (64 * metrics.density).toInt(), "png",
                metrics.densityDpi, rgb
            ).invoke(observer)
        }
        // On failure this returns null and callback does not run.
        if (!ok) return null
        callback()
        return out
    }

    /** The clip of [item]: its range at its volume with its fades, written to its outputPath. */
    fun baseAudioClip(item: MediaItem, cachePath: String, obs: CommandListener) {
        // Passes the item's range, volume and fades; the block runs the built command through
        // BaseAudioClipExecutor.
        AudioCommandRunner.clip(item.inputPath, cachePath, item.startTime, item.endTime, item.volume, item.fadeIn, item.fadeOut, obs) {
            BaseAudioClipExecutor(item).executeCommand(it)
        }
    }

    /** Makes an audio sub-item into a plain track in the work folder ([cmd]: the options). */
    fun doTranscode(item: MediaItem, cmd: String, listener: CommandListener) {
        // The item's duration is registered before the run so progress can be a share of it; it
        // must come before run.
        CommandExecutor.prepare(listener, item.duration)
        // Input, then the split options, then the work-folder output: "-i a.mp3 -vn -ar 44100 -ac
        // 2" writes <work>/out/<name>.wav.
        CommandExecutor.run(listOf("-i", item.inputPath) + FFmpegRunner.split(cmd), subItemOutput(item))
    }

    private fun subItemOutput(item: MediaItem) =
        Config.getOutputDir() + File.separator + item.name + "." + Config.getOutputFormat()

    /**
     * Names the result (the given name or the item's title, made unique in the folder) and sets
     * where the command writes it; returns the extension.
     */
    private fun prepare(item: MediaItem, output: Config.Output, ext: String, outputName: String?): String {
        // The folder is made if it is missing, so the existence checks below and the later write
        // find it.
        val dir = File(Config.getRootPath(), output.dir).apply { mkdirs() }
        val base = outputName?.takeIf { it.isNotBlank() } ?: item.title
        var title = base
        var n = 1
        // Counts up until the name is free: with song.mp3 and song(1).mp3 present, base song
        // becomes song(2). A blank name falls back to the title.
        while (File(dir, "$title.$ext").exists()) title = "$base(${n++})"
        // Title, format and outputPath are written onto the item, and later steps read them from
        // there.
        item.title = title
        item.format = ext
        item.outputPath = File(dir, "$title.$ext").path
        return ext
    }

    /** Runs one item's command and waits for it and its save; a cancelled wait stops the command. */
    private suspend fun runItem(
        scope: CoroutineScope, item: MediaItem, index: Int, listener: TranscodeListener,
        save: ((MediaItem?) -> Unit) -> Unit, start: (String, CommandListener) -> Unit
    ) {
        LogUtil.info(TAG, "transcode ${item.name} -> ${item.outputPath}")
        // Suspends until the command listener resumes the wait after the command and the save.
        suspendCancellableCoroutine { cont ->
            val lis = CmdExecListener(item, scope, cont, item.progress, save, listener, index)
            // The main-thread setup is launched separately and may run after the command has
            // started.
            scope.launch(Dispatchers.Main) { CommonTransitionCoroutine(item, lis, listener, index).runSuspend() }
            // A cancel without a cause passes a plain Exception to the handler.
            cont.invokeOnCancellation { InitCommonCancelHandler(lis, scope, item).cancelTransition(it ?: Exception()) }
            // The command starts last, in the scratch folder, once the listener and the cancel
            // handler are in place, so an early cancel reaches it.
            start(Config.getTempDir(), lis)
        }
    }
}
