/*
 * Process-wide holder of one MRControl and the media path last given to it. initControl builds the
 * control with the caller's callbacks on first use. Later calls run configureCallbacks on the
 * stored builder, observe the control from the given lifecycle on the main thread and reset the
 * path only when it differs. release disconnects and drops the control but keeps builder and
 * currentPath.
 */
package com.fenvaro.ui.cast.manager

import android.util.Log
import androidx.lifecycle.Lifecycle
import manager.CastManager
import com.fenvaro.cast_component.MRControl
import com.fenvaro.cast_component.data.enums.CastType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import media.CastMediaManager

object CastControlManager {
    var control: MRControl? = null
        private set
    private var builder: MRControl.Builder? = null
    /**
     * Last path pushed into the control; null makes the next initControl apply its path.
     */
    private var currentPath: String? = null

    private fun applyPath(path: String) {
        control?.setMediaPath(path)
        currentPath = path
    }

    fun release(resetCast: Boolean = true) {
        if (resetCast) {
            CastManager.castType = CastType.NONE
            CastMediaManager.setCurrentMediaBean(null)
        }
        control?.disconnect()
        control = null
    }

    fun initControl(
        path: String?,
        lifecycle: Lifecycle?,
        result: MRControl.Callbacks.() -> Unit
    ) {
        if (path == null) return

        if (hasControl()) {
            builder?.configureCallbacks(result)
            // Bind the existing control to the caller's lifecycle
            CoroutineScope(Dispatchers.Main).launch {
                control?.let { lifecycle?.addObserver(it) }
            }

            Log.d("Lmorgan", "initControl: currentPath -> $currentPath, filePath -> $path")
            // Path is reapplied when none is recorded or it differs, e.g. "a.jpg" then "b.jpg"; an
            // equal path leaves the control as is.
            if (currentPath == null) {
                applyPath(path)
            } else if (currentPath != path) {
                applyPath(path)
            }
        } else {
            builder = MRControl.Builder().apply { configureCallbacks(result) }
            control = builder?.build()
            applyPath(path)
        }
    }

    fun clearCurrentPath() {
        currentPath = null
    }

    fun hasControl(): Boolean = control != null

    fun setCurrentPath(path: String?) {
        currentPath = path
    }
}
