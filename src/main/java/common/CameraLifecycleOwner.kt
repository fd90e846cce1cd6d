/*
 * Gives the floating camera a lifecycle it drives itself. Setting the registry's state moves
 * observers through the events in between, and once destroyed every further call is ignored.
 */
package common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * Lifecycle for a camera bound outside any activity (the floating camera window): created on
 * construction, resumed by start(), back to created by stop(), and destroyed for good by destroy().
 */
class CameraLifecycleOwner : LifecycleOwner {

    /**
     * createUnsafe leaves out the registry's main-thread check, so these calls may come from any
     * thread.
     */
    private val registry = LifecycleRegistry.createUnsafe(this).apply {
        currentState = Lifecycle.State.CREATED
    }

    override val lifecycle: Lifecycle
        get() = registry

    fun start() {
        if (!isDestroyed()) registry.currentState = Lifecycle.State.RESUMED
    }

    fun stop() {
        if (!isDestroyed()) registry.currentState = Lifecycle.State.CREATED
    }

    fun destroy() {
        if (!isDestroyed()) registry.currentState = Lifecycle.State.DESTROYED
    }

    fun isDestroyed(): Boolean = registry.currentState == Lifecycle.State.DESTROYED
}
