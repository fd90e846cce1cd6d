/*
 * Runs renderer discovery through the session manager's control point model and forwards found,
 * lost and stopped events to callbacks supplied by the caller. Construction posts its registration
 * on the given lifecycle to the main thread, attaches itself as the model's discovery listener and
 * starts searching at once. Pause stops the search and any pending refresh, and resume schedules a
 * restart after one second. Destroy calls release, which stops searching, detaches the listener
 * and destroys the control point.
 */
package com.fenvaro.cast_component

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.fenvaro.cast_component.model.ControlPointModel
import device.CastDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import manager.CastManager

/***
 * 调用[release]释放资源
 */
class MRSearch(private val builder: Builder, lifecycle: Lifecycle): DefaultLifecycleObserver, ControlPointModel.DiscoveryListener {
    private var model: ControlPointModel? = null
    /**
     * At most one delayed restart is pending, because refresh cancels the previous job before
     * starting another.
     */
    private var refreshJob: Job? = null

    init {
        // Lifecycle observers are added on the main thread. Since this is posted, the registration
        // may run after startSearch below has already begun.
        CoroutineScope(Dispatchers.Main).launch {
            lifecycle.addObserver(this@MRSearch)
        }
        attachModel()
        model?.startSearch()
    }


    private fun attachModel() {
        // The control point model comes from the session manager, and the same manager destroys it
        // in release.
        model = CastManager.sessionStore.manager().controlPointModel()
        model?.addDiscoveryListener(this)
    }

    /**
     * 释放资源
     */
    fun release() {
        // The pending restart is cancelled first so that it cannot restart a search that is
        // stopped on the next line.
        refreshJob?.cancel()
        model?.stopSearch()
        model?.removeMrDiscoveryListener(this)
        CastManager.sessionStore.manager().destroyControlPoint()
    }

    fun refresh() {
        refreshJob?.cancel()
        // For example, two refresh calls 500 ms apart restart the model once, one second after the
        // second call. The restart runs on the Default dispatcher, off the main thread.
        refreshJob = CoroutineScope(Dispatchers.Default).launch {
            delay(1000)
            model?.restart()
        }
    }

    /**
     * 在这里取消订阅
     * @param owner 具有生命周期的对象，比如activity或fragment
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        release()
        // Removing the observer is posted to the main thread, like its registration in init.
        CoroutineScope(Dispatchers.Main).launch {
            owner.lifecycle.removeObserver(this@MRSearch)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // Cancelling here also drops a restart still waiting out its one-second delay.
        refreshJob?.cancel()
        model?.stopSearch()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Every resume goes through refresh, so the search restarts one second after each resume.
        refresh()
    }

    override fun onDeviceAdded(device: CastDevice) {
        builder.callbacks?.notifyDeviceFound(device)
    }

    override fun onDeviceRemoved(device: CastDevice) {
        builder.callbacks?.notifyDeviceLost(device)
    }

    override fun onStopped() {
        // The model's stop event reaches callers as a refresh notice.
        builder.callbacks?.notifyRefreshed()
    }


    class Builder(private val lifecycle: Lifecycle) {
        var callbacks: Callbacks? = null
            private set

        /**
         * The lambda runs with Callbacks as its receiver, so setters can be called directly.
         * Nothing is returned, so this call cannot be chained with build().
         */
        fun configureCallbacks(result: Callbacks.() -> Unit) {
            val created = Callbacks()
            result.invoke(created)
            callbacks = created
        }

        fun build(): MRSearch {
            return MRSearch(this, lifecycle)
        }
    }

    /**
     * Each event has one optional handler, which a later set replaces. An unset handler makes its
     * notify call do nothing.
     */
    class Callbacks {
        private var refreshedCallback: (() -> Unit)? = null
        fun setRefreshedCallback(callback: () -> Unit) {
            refreshedCallback = callback
        }
        fun notifyRefreshed() {
            refreshedCallback?.invoke()
        }

        private var deviceFoundCallback: ((CastDevice) -> Unit)? = null
        fun setDeviceFoundCallback(callback: (CastDevice) -> Unit) {
            deviceFoundCallback = callback
        }

        fun notifyDeviceFound(device: CastDevice) {
            deviceFoundCallback?.invoke(device)
        }

        private var deviceLostCallback: ((CastDevice) -> Unit)? = null
        fun setDeviceLostCallback(callback: (CastDevice) -> Unit) {
            deviceLostCallback = callback
        }

        fun notifyDeviceLost(device: CastDevice) {
            deviceLostCallback?.invoke(device)
        }
    }

    /**
     * 停止自动断开所有已发现的设备检查
     */
    fun stopDiscovery() {
        model?.stopDeviceTimeout()
    }

    fun connectDevice(device: CastDevice, callback: (Boolean) -> Unit) {
        // The connection result goes straight to the caller's callback. When model is null, the
        // callback is never invoked.
        model?.connectDevice(device, callback)
    }
}
