/*
 * Looks up a device's service, or a service's action, by exact name; the first match is returned,
 * or null when none matches.
 */
package m3

import cd.ServiceAction
import cd.UpnpService
import device.CastDevice

object UpnpUtils {
    /** serviceId as in the description, e.g. urn:upnp-org:serviceId:AVTransport. */
    fun findService(device: CastDevice, serviceId: String): UpnpService? =
        device.services.firstOrNull { it.serviceId == serviceId }

    fun findAction(service: UpnpService, name: String): ServiceAction? =
        service.actions.firstOrNull { it.name == name }
}
