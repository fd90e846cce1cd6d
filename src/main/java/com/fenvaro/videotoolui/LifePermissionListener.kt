/*
 * Runs subclasses' goOnResume after permission is granted, waiting for CREATED when a scope
 * exists, otherwise immediately.
 */
package com.fenvaro.videotoolui

import androidx.lifecycle.LifecycleCoroutineScope

abstract class LifePermissionListener(private val scope: LifecycleCoroutineScope?) :
    PermissionUtils.PermissionListener {
    /**
     * 权限请求回调
     */
    open fun goOnResume() {}

    /**
     * 有权限
     */
    override fun go() {
        scope?.launchWhenCreated {
            goOnResume()
        } ?: goOnResume()
    }
}
