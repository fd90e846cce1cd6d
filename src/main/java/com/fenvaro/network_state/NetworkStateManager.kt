package com.fenvaro.network_state

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import com.fenvaro.network_state.enums.NetworkState
import event.Subscribe
import network.NetworkStateUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Calls the @Subscribe methods of registered objects on the main thread when the network state
 * changes; registering posts nothing.
 */
class NetworkStateManager private constructor() {
    private val subscribers = CopyOnWriteArrayList<Any>()
    private var context: Context? = null
    private var state: NetworkState? = null

    /** Starts following the connectivity of the app; again for the same app does nothing. */
    fun init(context: Context) {
        val app = context.applicationContext
        if (this.context === app) return
        this.context = app
        state = NetworkStateUtils.getNetworkState(app)
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = changed()
            override fun onLost(network: Network) = changed()
        })
    }

    private fun changed() {
        val current = NetworkStateUtils.getNetworkState(context ?: return)
        if (current == state) return
        state = current
        Handler(Looper.getMainLooper()).post { subscribers.forEach { notify(it, current) } }
    }

    private fun notify(subscriber: Any, current: NetworkState) {
        subscriber.javaClass.methods.filter { it.isAnnotationPresent(Subscribe::class.java) }
            .forEach { it.invoke(subscriber, current) }
    }

    fun register(subscriber: Any) {
        subscribers.addIfAbsent(subscriber)
    }

    fun unregister(subscriber: Any) {
        subscribers.remove(subscriber)
    }

    companion object {
        private val instance = NetworkStateManager()

        fun getDefault(): NetworkStateManager = instance
    }
}
