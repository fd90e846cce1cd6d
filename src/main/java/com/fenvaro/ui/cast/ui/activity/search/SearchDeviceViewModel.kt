/*
 * Finds cast devices through an MRSearch instance, checks each found device against the
 * saved-device table, and posts it to knownDevices or newDevices. It also connects to a chosen
 * device. initSearch must run first, because connect and refreshSearch do nothing while search is
 * null. A connect posts 0 to connectResult, then 1 or -1 about 1.5 s after the MRSearch callback,
 * and saves a successfully connected device to the database.
 */
package com.fenvaro.ui.cast.ui.activity.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenvaro.cast_component.MRSearch
import com.fenvaro.ui.cast.manager.CastControlManager
import com.fenvaro.ui.cast.database.DatabaseInfo
import device.CastDevice
import entity.DeviceEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import manager.CastManager
import media.CastMediaManager

class SearchDeviceViewModel(application: Application) : AndroidViewModel(application) {
    val knownDevices = MutableLiveData<CastDevice>()
    val newDevices = MutableLiveData<CastDevice>()

    val removedDevices = MutableLiveData<CastDevice>()

    /**
     * Used only as a signal: the refresh callback always posts null.
     */
    val refreshed = MutableLiveData<CastDevice?>()

    /**
     * 0 means a connect is pending, 1 means it succeeded, and -1 means it failed.
     */
    val connectResult = MutableLiveData<Int>()

    private var search: MRSearch? = null
    private var connectJob: Job? = null

    private var stopped = false

    /**
     * Each connect increments this and captures the new value, so a callback from an older connect
     * is dropped. For example, connect A captures 1 and connect B captures 2, so A's callback sees
     * 1 != 2 and returns.
     */
    @Volatile
    private var connectGeneration = 0

    init {
        CastManager.init(application)
    }

    override fun onCleared() {
        super.onCleared()
        search?.release()
        search = null
    }

    fun cancelSearch() {
        stopped = true
        search?.stopDiscovery()
        connectJob?.cancel()
        // Clearing the current device means a later connect to the same device is not skipped by
        // the equality check in connect.
        CastManager.device = null
    }

    fun connect(device: CastDevice, clearMedia: Boolean) {
        // Already connected to this device
        val oldDevice = CastManager.device
        if (oldDevice != null && oldDevice == device) {
            return
        }
        // Resets the flag so that an earlier cancelSearch does not drop this connect's result.
        stopped = false
        val generation = ++connectGeneration
        connectResult.postValue(0)
        search?.connectDevice(device) { result ->
            connectJob = viewModelScope.launch(Dispatchers.Default) {
                if (stopped || generation != connectGeneration) return@launch
                if (result) {
                    // Releases the control state before the new device becomes current.
                    CastControlManager.release(clearMedia)
                    CastManager.device = device
                    if (clearMedia) {
                        CastMediaManager.setCurrentMediaBean(null)
                    }
                    // The database save runs in its own coroutine and is not awaited, so it may
                    // finish before or after the delayed post of 1.
                    viewModelScope.launch(Dispatchers.IO) {
                        val name = device.name
                        val desc = device.description
                        val uri = device.uri
                        val lastConnectDevice = DatabaseInfo.getInstance().getCastDao()

                        val deviceEntity = DeviceEntity(
                            0, name, desc, uri
                        )
                        lastConnectDevice.insert(deviceEntity)
                    }
                    delay(1500)
                    connectResult.postValue(1)
                } else {
                    delay(1500)
                    connectResult.postValue(-1)
                }
            }
        }
    }

    fun initSearch(lifecycle: Lifecycle) {
        // Any previous search is released first. The new one is assigned asynchronously, so search
        // stays null until build returns.
        search?.release()
        search = null
        viewModelScope.launch(Dispatchers.Default) {
            search = MRSearch.Builder(lifecycle).run {
                configureCallbacks {
                    setDeviceFoundCallback { device ->
                        viewModelScope.launch(Dispatchers.IO) {
                            onDeviceAdd(device)
                        }
                    }
                    setDeviceLostCallback { device ->
                        viewModelScope.launch(
                            Dispatchers.Default
                        ) {
                            removedDevices.postValue(device)
                        }
                    }
                    setRefreshedCallback {
                        viewModelScope.launch(
                            Dispatchers.Default
                        ) { refreshed.postValue(null) }
                    }
                }
                build()
            }
        }
    }

    // Sorts a found device into known (previously connected) or new devices
    private suspend fun onDeviceAdd(it: CastDevice) = withContext(Dispatchers.IO) {
        val name = it.name
        val uri = it.uri
        val lastConnectDevice = DatabaseInfo.getInstance().getCastDao()
        val device = lastConnectDevice.findDevice(name, uri)
        // Each found device is held for 200 ms after the lookup before it is posted.
        val delay = 200L
        delay(delay)
        if (device != null) {
            knownDevices.postValue(it)
        } else {
            newDevices.postValue(it)
        }
    }

    fun refreshSearch() {
        // Does nothing until initSearch has assigned search.
        search?.refresh()
    }
}
