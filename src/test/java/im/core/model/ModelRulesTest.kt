/*
 * Pins down small model rules under Robolectric with a bare Application: how stored codes map back
 * to enums, which messages may take reactions, how reaction counts are ordered, and how a meeting
 * decodes from snake_case wire JSON. Each test builds its input inline and checks the exact
 * result.
 */
package im.core.model

import im.core.protocol.ServerMeeting
import im.core.protocol.decodeJson
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ModelRulesTest {
    @Test
    fun storedCodesMapBackAndUnknownCodesFallBack() {
        assertEquals(MessageStatus.REVOKED, MessageStatus.of(2))
        // Codes with no matching entry fall back to a default instead of throwing. So 42 gives
        // NORMAL, and role lookup is case-sensitive, so "MAIN" gives NONE.
        assertEquals(MessageStatus.NORMAL, MessageStatus.of(42))
        assertEquals(ConvType.GROUP, ConvType.of(2))
        assertEquals(ConvType.SINGLE, ConvType.of(0))
        assertEquals(OrgAdminRole.SUB, OrgAdminRole.of("sub"))
        assertEquals(OrgAdminRole.NONE, OrgAdminRole.of("MAIN"))
    }

    @Test
    fun onlySentNormalMessagesOfReactableTypesTakeReactions() {
        val text = Message(cid = 1, msgSeq = 5, senderId = 2, type = "text", content = "{}", createdAt = 1)
        assertTrue(Reactions.reactable(text))
        // Each copy changes one field of a reactable text message. A zero msgSeq, a REVOKED status
        // or the system type each makes it non-reactable.
        assertFalse(Reactions.reactable(text.copy(msgSeq = 0)))
        assertFalse(Reactions.reactable(text.copy(status = MessageStatus.REVOKED)))
        assertFalse(Reactions.reactable(text.copy(type = "system")))
        val counts = listOf(
            ReactionCount(1, "joy", listOf(2), false),
            ReactionCount(0, "thumbs_up", emptyList(), false),
            ReactionCount(2, "check", listOf(2, 3), true),
        )
        // The thumbs_up entry with count 0 is dropped. check, with count 2 and the own flag set,
        // comes before joy with count 1.
        assertEquals(listOf("check", "joy"), Reactions.ordered(counts).map { it.emoji })
    }

    @Test
    fun meetingDecodesFromSnakeCaseWireAndFindsMembers() {
        // The unknown extra key has to be ignored for this decode to succeed. end_by and the
        // nested settings map onto camelCase fields.
        val m = decodeJson(
            ServerMeeting.serializer(),
            Json.parseToJsonElement(
                """{"meeting_id":7,"meeting_no":"123456789","host_id":3,"self_state":"joined","end_by":900,
                   "settings":{"mute_on_join":true},"members":[{"user_id":3,"state":"joined","device_id":"d1"}],"extra":1}""",
            ),
        )
        assertEquals("123456789", m.meetingNo)
        assertEquals(900L, m.endBy)
        assertTrue(m.settings.muteOnJoin)
        assertEquals("d1", m.member(3)?.deviceId)
        assertNull(m.member(4))
    }
}
