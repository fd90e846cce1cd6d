package com.fenvaro.ui.cast

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import device.CastDevice
import manager.CastManager
import tv.LoopbackTv
import upnp.UpnpControlPoint
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The phone on a Wi-Fi at 127.0.0.1, no renderer connected; waits that keep the main looper going. */
object CastTestSupport {
    fun onWifi(connected: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Passing connected = false sets no active network at all, though the Wi-Fi connection
        // info below is still set.
        shadowOf(connectivity).setActiveNetworkInfo(
            if (connected) ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            ) else null
        )
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        // The SSID is wrapped in quotes, the form WifiManager uses for UTF-8 names.
        shadowOf(info).setSSID("\"HomeNet\"")
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        // Each test therefore starts with no renderer connected unless it sets one.
        CastManager.device = null
    }

    /**
     * Writes 4096 bytes of the repeating 0..255 pattern into the cache dir and returns the file,
     * overwriting any file of that name.
     */
    fun mediaFile(name: String): File =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(ByteArray(4096) { it.toByte() }) }

    /** The media server's answer to a GET of the url, with the Range header if given. */
    fun status(url: URL, range: String? = null): Int = (url.openConnection() as HttpURLConnection).run {
        // Sent only when a range is given. For example, bytes=0-9 asks for the first ten bytes.
        range?.let { setRequestProperty("Range", it) }
        // Reading responseCode performs the request, and the connection is closed even if that
        // throws.
        try { responseCode } finally { disconnect() }
    }

    /** Runs the main looper (its clock with the real one) until the condition holds. */
    fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each round advances the looper 100 ms, then sleeps 50 ms of real time so background
            // threads can progress. The condition is checked before the deadline, so one last
            // check still runs after time is up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(50)
        }
    }

    /** The TV as the control point reads it, for screens that start with a renderer connected. */
    fun discover(tv: LoopbackTv): CastDevice {
        val found = LinkedBlockingQueue<CastDevice>()
        // The control point searches at the TV's own search address.
        val point = UpnpControlPoint(tv.searchAddress)
        point.addDeviceListener(object : UpnpControlPoint.DeviceListener {
            override fun deviceAdded(device: CastDevice) {
                found.add(device)
            }

            override fun deviceRemoved(device: CastDevice) {}
        })
        point.start()
        // Waits at most 5 s for the first device. The !! fails if none came; otherwise the point
        // is stopped before the device is returned.
        return found.poll(5, TimeUnit.SECONDS)!!.also { point.stop() }
    }
}
