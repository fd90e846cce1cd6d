/*
 * Wraps an ActivityResultLauncher so that each launch carries its own callback. register installs
 * a result handler that calls whichever callback the latest launch stored.
 */
package launcher

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import android.content.Intent

/**
 * Starts an activity for a result and hands that result to the callback given with the launch;
 * register it before the caller is started.
 */
class ResultLauncher<I, O> private constructor() {
    /**
     * The callback stays set after a result arrives and is held until the next launch replaces it.
     */
    private var callback: ((O) -> Unit)? = null
    private lateinit var launcher: androidx.activity.result.ActivityResultLauncher<I>

    fun launch(input: I, callback: (O) -> Unit) {
        // Only the latest callback is kept: a second launch before the first result arrives sends
        // that first result to the second callback.
        this.callback = callback
        launcher.launch(input)
    }

    companion object {
        fun register(caller: ActivityResultCaller): ResultLauncher<Intent, ActivityResult> {
            val result = ResultLauncher<Intent, ActivityResult>()
            result.launcher = caller.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                result.callback?.invoke(it)
            }
            return result
        }
    }
}
