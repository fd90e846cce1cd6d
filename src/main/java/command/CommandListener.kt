/*
 * Receives the progress and the single final outcome of an ffmpeg run started through
 * CommandExecutor.
 */
package command

/**
 * Outcome of one ffmpeg run: any number of onProgress (0..1), then exactly one of onSuccess,
 * onFailure or onCancel. Calls may come from any thread.
 */
interface CommandListener {
    fun onProgress(p: Float)

    fun onSuccess()

    fun onFailure()

    fun onCancel()
}
