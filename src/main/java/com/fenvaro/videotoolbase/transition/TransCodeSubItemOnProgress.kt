/*
 * Passes one progress value from the command listener to the progress callback on the main
 * dispatcher.
 */
package com.fenvaro.videotoolbase.transition

import kotlinx.coroutines.CoroutineScope

internal class TransCodeSubItemOnProgress(
    private val progress: (Float) -> Unit,
    private val value: Float
) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        progress(value)
    }
}
