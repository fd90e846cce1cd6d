/*
 * Wraps a UPnP control point from StreamManager and forwards its device additions and removals to
 * every registered DiscoveryListener. Construction registers with NetworkStateManager and starts
 * at once; later network events rebuild the control point on WIFI and shut it down otherwise.
 * startSearch runs a background loop that refreshes discovery once a second until stopSearch.
 * connectDevice probes a device with GetTransportInfo and reports exactly one result on the main
 * thread, with a shared timer for the timeout. Call destroy to unregister and drop listeners.
 */
package com.fenvaro.cast_component.model

import android.util.Log
import com.fenvaro.network_state.NetworkStateManager
import com.fenvaro.network_state.enums.NetworkState
import event.Subscribe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import device.CastDevice
import upnp.StreamManager
import upnp.UpnpControlPoint
import m3.UpnpUtils
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 控制点
 */
class ControlPointModel {
    private var controlPoint: UpnpControlPoint? = null

    private val discoveryListeners = arrayListOf<DiscoveryListener>()
    private var timer: Timer? = null          //连接设备超时关闭
    private var lastSeenTime: Long = 0        //上次活跃时间
    /**
     * Guards start and stop so stop only tears down a running control point once.
     */
    private val running = AtomicBoolean()
    /**
     * Loop flag for the search coroutine; clearing it ends the loop after its current pass.
     */
    private val searching = AtomicBoolean()


    private var searchJob: Job? = null

    /**
     * Attached to each control point built in start, so listeners survive restarts.
     */
    private val deviceListener = object : UpnpControlPoint.DeviceListener {

        override fun deviceAdded(device: CastDevice) {
            discoveryListeners.forEach { callback ->
                callback.onDeviceAdded(device)
            }
        }

        override fun deviceRemoved(device: CastDevice) {
            discoveryListeners.forEach { callback ->
                callback.onDeviceRemoved(device)
            }
        }
    }

    init {
        NetworkStateManager.getDefault().register(this)
        start()
    }

    /**
     * 初始化并运行控制点
     */
    private fun start() {
        // Stopping first means repeated WIFI events replace the old control point rather than
        // leaking it.
        if (running.get()) {
            stop()
        }
        running.set(true)
        val controlPoint = StreamManager.instance().createControlPoint()
        controlPoint.addDeviceListener(deviceListener)
        controlPoint.initialize()
        controlPoint.start()
        this.controlPoint = controlPoint
    }

    /**
     * 设备刷新
     */
    private fun refresh() {
        if (!running.get()) return
        controlPoint?.statrAction()
    }

    /**
     * 关闭控制点
     */
    private fun stop() {
        // getAndSet makes a second stop, or a stop before any start, do nothing.
        if (!running.getAndSet(false)) return
        stopSearch()
        discoveryListeners.forEach { callback -> callback.onStopped() }
        cancelTimer()
        controlPoint?.let {
            synchronized(it) {
                it.stop()
            }
        }
        controlPoint = null
    }

    /**
     * 注册投屏回调监听器
     */
    fun addDiscoveryListener(listener: DiscoveryListener) {
        // Duplicates are ignored so a listener gets each event once.
        if (!discoveryListeners.contains(listener)) {
            discoveryListeners.add(listener)
        }
    }

    fun removeMrDiscoveryListener(listener: DiscoveryListener) {
        discoveryListeners.remove(listener)
    }

    /**
     * 连接设备
     */
    fun connectDevice(device: CastDevice, callback: (Boolean) -> Unit) {
        lastSeenTime = System.currentTimeMillis()
        val reported = AtomicBoolean()
        // One timer is shared by all pending connections, so cancelTimer from any of them cancels
        // every scheduled timeout.
        if (timer == null){
            timer = Timer()
        }
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Ticks every second from now; fails once 31 000 ms have passed since
                // lastSeenTime, which every connectDevice call resets. The reported flag lets only
                // one of timeout, result or error call back.
                if (System.currentTimeMillis() - lastSeenTime >= 30000 + 1000 && reported.compareAndSet(false, true)) { //判断设备是否超时
                    CoroutineScope(Dispatchers.Main).launch {
                        callback(false)
                    }
                    cancelTimer()
                }
            }
        }, 0, 1000)

        // A device without an AVTransport service fails at once, with no timeout wait.
        val service = UpnpUtils.findService(device, "urn:upnp-org:serviceId:AVTransport")
        if (service == null) { //判断设备服务是否支持
            cancelTimer()
            CoroutineScope(Dispatchers.Main).launch {
                callback(false)
            }
            return
        }
        val action = UpnpUtils.findAction(service, "GetTransportInfo")
        if (action == null) { //判断设备动作是否支持
            cancelTimer()
            CoroutineScope(Dispatchers.Main).launch {
                callback(false)
            }
            return
        }
        Log.d("CastTag", "connectDevice2: device -> ${device}.....")
        action.execute(
            mapOf("InstanceID" to "0"), true,
            { result ->
                Log.d("CastTag", "service GetTransportInfo result -> $result")
                // A reply arriving after the timeout already reported is dropped.
                if (!reported.compareAndSet(false, true)) return@execute
                if (result.isEmpty() || !result.containsKey("CurrentTransportStatus")) {
                    cancelTimer()
                    CoroutineScope(Dispatchers.Main).launch {
                        callback(false)
                    }
                    return@execute
                }
                //根据第一个argument的status值进行结果判断保存
                if (result["CurrentTransportStatus"] == "ERROR_OCCURRED") {
                    cancelTimer()
                    CoroutineScope(Dispatchers.Main).launch {
                        callback(false)
                    }
                } else {
                    cancelTimer()
                    CoroutineScope(Dispatchers.Main).launch {
                        callback(true)
                    }
                }
            },
            { io ->
                Log.d("CastTag", "service GetTransportInfo error -> $io")
                if (!reported.compareAndSet(false, true)) return@execute
                cancelTimer()
                CoroutineScope(Dispatchers.Main).launch {
                    callback(false)
                }
            })
    }
    /**
     * 取消设备连接超时关闭
     */
    fun stopDeviceTimeout(){
        cancelTimer()
    }
    /**
     * 释放控制点并移除注册的回调监听器
     */
    fun destroy() {
        // Unregistering first stops network events from restarting the control point after stop.
        NetworkStateManager.getDefault().unregister(this)
        stop()
        discoveryListeners.clear()
    }

    /**
     * 重启控制点
     */
    fun restart() {
        stopSearch()
        // Inside run, stop and start resolve to the control point's own methods, so the same
        // instance restarts and running and listeners are untouched; if it is null only the search
        // restarts.
        controlPoint?.run {
            stop()
            start()
        }
        startSearch()
    }

    fun startSearch(){
        // Cancels a previous search job before launching a new one.
        if (searching.getAndSet(false)){
            stopSearch()
        }
        searchJob = CoroutineScope(Dispatchers.Default).launch {
            searching.set(true)
            while (searching.get()){
                refresh()
                // delay is a cancellation point, so stopSearch also ends the loop mid-wait.
                delay(1000)
            }
        }
    }

    fun stopSearch(){
        searching.set(false)
        searchJob?.cancel()
    }

    /**
     * 监听网络状态变化
     */
    @Subscribe
    fun onNetWorkStateChange(networkState: NetworkState) {
        if (networkState == NetworkState.WIFI) {
            start()
        } else {
            stop()
        }
    }

    /**
     * 取消超时定时器
     */
    private fun cancelTimer() {
        // A cancelled Timer cannot schedule again, so the field is cleared and the next
        // connectDevice creates a fresh one.
        timer?.let {
            it.cancel()
            it.purge()
        }
        timer = null
    }

    /**
     * onStopped is sent from stop each time a running control point shuts down.
     */
    interface DiscoveryListener {
        fun onDeviceAdded(device: CastDevice)
        fun onDeviceRemoved(device: CastDevice)
        fun onStopped()
    }
}
