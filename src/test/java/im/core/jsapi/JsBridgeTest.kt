/*
 * Checks two parts of the mini-app bridge with plain JUnit and no Android runtime: the JSON reply
 * frame JsProtocol.encodeResult builds for a callback id, and the scopes JsApis accepts for each
 * API name.
 */
package im.core.jsapi

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The mini-app bridge: reply frames and the scopes an API needs. */
class JsBridgeTest {
    @Test fun repliesCarryTheIdAndApisNeedTheirScopes() {
        // The success frame, parsed back, echoes the callback id, carries code 0 and nests the
        // result object under data.
        val ok = Json.parseToJsonElement(JsProtocol.encodeResult("cb1", JsResult.Ok(buildJsonObject { put("msg_seq", 7) }))).jsonObject
        assertEquals("cb1", ok["id"]!!.jsonPrimitive.content)
        assertEquals(0, ok["code"]!!.jsonPrimitive.int)
        assertEquals(7, ok["data"]!!.jsonObject["msg_seq"]!!.jsonPrimitive.int)
        val err = Json.parseToJsonElement(JsProtocol.encodeResult("cb2", JsResult.Err(1004, "at most 30 messages per minute"))).jsonObject
        assertEquals(1004, err["code"]!!.jsonPrimitive.int)
        // The error frame has no data key at all, since a present JsonNull would not read as null
        // here.
        assertNull(err["data"])

        assertEquals(listOf("message.send.user"), JsApis.acceptedScopes("sendMessage"))
        // Several accepted scopes come back in a fixed order, and an API that needs none gives an
        // empty list.
        assertEquals(listOf("org.read", "manage.org"), JsApis.acceptedScopes("chooseOrgMembers"))
        assertEquals(emptyList<String>(), JsApis.acceptedScopes("setTitle"))
        assertTrue("launchMiniProgram" in JsApis.available)
    }
}
