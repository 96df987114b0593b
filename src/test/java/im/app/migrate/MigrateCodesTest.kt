/*
 * Checks that parse reads a migrate code. The expected behaviour is that it ignores surrounding
 * whitespace, base64url-decodes the JSON after the migrate prefix, and maps hosts, port, key, uid,
 * role and expiry, with a missing name becoming empty. Another path, a payload that doesn't
 * decode, or an unknown role all give null.
 */
package im.app.migrate

import im.core.sync.migrate.MigrateRole
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MigrateCodesTest {
    /**
     * URL-safe alphabet without padding, used for both the key inside the JSON and the JSON
     * payload itself.
     */
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    @Test
    fun readsTheCodeAShowingDevicePacksAndNothingElse() {
        val key = ByteArray(32) { it.toByte() }
        // The JSON a showing device packs (MigrateController.startDisplay), name left out.
        val json = """{"v":1,"hosts":["192.168.1.5","10.0.0.2"],"port":40123,"key":"${b64(key)}",""" +
            """"uid":7,"srv":"abc","role":"recv","exp":1700000000000}"""
        // Leading spaces and a trailing newline surround the code, so parse must match after
        // trimming. The !! fails the test at once if parse returns null.
        val code = parse("  imqr://migrate/" + b64(json.toByteArray()) + "\n")!!
        assertEquals(listOf("192.168.1.5", "10.0.0.2"), code.hosts)
        assertEquals(40123, code.port)
        assertArrayEquals(key, code.key)
        assertEquals(7L, code.uid)
        assertEquals(MigrateRole.RECV, code.role)
        assertEquals("", code.name)
        assertEquals(1700000000000L, code.exp)

        assertNull(parse("imqr://group/g1"))
        assertNull(parse("imqr://migrate/not-base64-json"))
        // An unknown role is not a code either.
        assertNull(parse("imqr://migrate/" + b64(json.replace("recv", "both").toByteArray())))
    }
}
