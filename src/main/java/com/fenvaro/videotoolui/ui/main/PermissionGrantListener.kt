/*
 * Relays a permission grant to the saved-results fragment, which then clears the shared state and
 * exits or navigates back.
 */
package com.fenvaro.videotoolui.ui.main

import androidx.lifecycle.LifecycleCoroutineScope

import com.fenvaro.videotoolui.LifePermissionListener

class PermissionGrantListener(
    private val fragment: MediaSavedFragment,
    scope: LifecycleCoroutineScope,
) : LifePermissionListener(scope) {
    override fun onPermissionGranted() {
        fragment.exitOrNavigateBack()
    }
}
