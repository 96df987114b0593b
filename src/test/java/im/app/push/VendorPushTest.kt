package im.app.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The vendor push token: blank tokens are ignored and a token is kept trimmed. */
class VendorPushTest {
    @Test
    fun tokenIsTrimmedAndBlankTokensIgnored() {
        VendorPush._token.value = null
        VendorPush.onToken("vivo", "   ")
        assertNull(VendorPush.token.value)
        VendorPush.onToken("vivo", " abc ")
        assertEquals(VendorPush.Token("vivo", "abc"), VendorPush.token.value)
        VendorPush.onToken("huawei", "")
        assertEquals(VendorPush.Token("vivo", "abc"), VendorPush.token.value)
        VendorPush._token.value = null
    }
}
