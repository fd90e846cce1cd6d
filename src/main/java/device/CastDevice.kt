/*
 * Holds one renderer's identity, names, description location and services. Identity is deviceId
 * alone: equals and hashCode ignore the names, URI and services, so two reads of one renderer
 * count as the same entry in lists and sets.
 */
package device

import cd.UpnpService

/**
 * A renderer found by the search, read from its device description; equal by its UDN.
 * uri is the description's LOCATION, description its serial number or model description.
 */
class CastDevice(
    val deviceId: String,
    val name: String,
    val friendlyName: String,
    val description: String?,
    val uri: String,
    val services: List<UpnpService>
) {
    override fun equals(other: Any?): Boolean = other is CastDevice && other.deviceId == deviceId

    override fun hashCode(): Int = deviceId.hashCode()

    override fun toString(): String = "CastDevice($friendlyName, $deviceId, $uri)"
}
