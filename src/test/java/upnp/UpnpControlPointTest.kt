/*
 * Discovers a loopback renderer through CastTestSupport and looks up its AVTransport service and
 * actions by ID and name. It runs two SOAP actions and reads their out arguments from the returned
 * map. A second test checks TimeUtils' conversions between UPnP time strings and milliseconds.
 */
package upnp

import com.fenvaro.ui.cast.CastTestSupport
import m3.TimeUtils
import m3.UpnpUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.LoopbackTv

/** The control point's reading of a renderer, its SOAP results, and UPnP times. */
@RunWith(RobolectricTestRunner::class)
class UpnpControlPointTest {
    @Test
    fun actionsGiveOutArgumentsOrTheUpnpFault() {
        LoopbackTv("Kitchen TV").use { tv ->
            val device = CastTestSupport.discover(tv)
            assertEquals("Kitchen TV", device.friendlyName)
            assertEquals(tv.udn, device.deviceId)
            val transport = UpnpUtils.findService(device, "urn:upnp-org:serviceId:AVTransport")!!
            val seekMode = UpnpUtils.findAction(transport, "Seek")!!.findArgument("Unit")!!.relatedStateVariable
            assertTrue(seekMode.allowedValues.contains("REL_TIME"))

            val info = UpnpUtils.findAction(transport, "GetTransportInfo")!!.execute(mapOf("InstanceID" to "0"), true)
            // A renderer with nothing loaded reports NO_MEDIA_PRESENT.
            assertEquals("NO_MEDIA_PRESENT", info["CurrentTransportState"])
            val play = UpnpUtils.findAction(transport, "Play")!!.execute(mapOf("InstanceID" to "0", "Speed" to "1"), true)
            // Play with no media fails with the AVTransport fault 701, "Transition not available",
            // and the fault code comes back in the result map under errorCode instead of being
            // thrown.
            assertEquals("701", play["errorCode"])
        }
    }

    @Test
    fun upnpTimesAreMilliseconds() {
        // 1 h is 3,600,000 ms, 2 min is 120,000 and 3 s is 3,000, which gives 3,723,000; the
        // asserted value shows the .500 fraction is dropped.
        assertEquals(3_723_000, TimeUtils.parseTime("1:02:03.500"))
        // A value that is not a time, such as the NOT_IMPLEMENTED that renderers may send, and a
        // null both give -1.
        assertEquals(-1, TimeUtils.parseTime("NOT_IMPLEMENTED"))
        assertEquals(-1, TimeUtils.parseTime(null))
        // 3,723,999 ms formats as 1:02:03, so the 999 ms are cut off, not rounded up to 1:02:04.
        assertEquals("1:02:03", TimeUtils.formatTime(3_723_999))
    }
}
