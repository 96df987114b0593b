/*
 * Checks Packet.dataAs: an object payload decodes through the given serializer, while JsonNull or
 * a bare number as data throws ProtocolException.
 */
package im.core.protocol

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PacketTest {
    @Test
    fun dataDecodesAndMissingOrMalformedDataIsAProtocolError() {
        val ok = Packet("NEW_MSG", 3L, buildJsonObject { put("text", "hi") })
        assertEquals("hi", ok.dataAs(TextContent.serializer()).text)
        // Both malformed cases are required to surface as ProtocolException rather than any other
        // exception type.
        assertThrows(ProtocolException::class.java) { Packet("NEW_MSG", 4L, JsonNull).dataAs(TextContent.serializer()) }
        assertThrows(ProtocolException::class.java) { Packet("NEW_MSG", 5L, JsonPrimitive(1)).dataAs(TextContent.serializer()) }
    }
}
