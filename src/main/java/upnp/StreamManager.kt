/*
 * Hands out control points, each of which copies searchAddress when it is created; later changes
 * reach only new ones.
 */
package upnp

/** Makes the control points; searchAddress is the setting that says where the search goes. */
object StreamManager {
    /** The UPnP multicast group on a device; runs and tests point it at this machine. */
    @Volatile
    var searchAddress = "239.255.255.250:1900"

    fun instance(): StreamManager = this

    fun createControlPoint(): UpnpControlPoint = UpnpControlPoint(searchAddress)
}
