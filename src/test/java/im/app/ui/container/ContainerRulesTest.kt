package im.app.ui.container

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The mini-app container's rules: which conversations a page may send into, and reading bridge params. */
class ContainerRulesTest {
    @Test fun aPageSendsOnlyWhereTheUserPicked() {
        val gate = SendGate()
        val peers = mapOf(10L to 7L, 11L to 8L)
        // Nothing picked yet: refused with 7002.
        assertEquals(7002, gate.check(listOf(10L)) { peers[it] })
        // A picked conversation, and the single chat of a picked contact, are open.
        gate.rememberConversations(listOf(20L))
        gate.tails[7L] = 1L
        assertNull(gate.check(listOf(20L, 10L)) { peers[it] })
        // One target outside the pick refuses the whole call.
        assertEquals(7002, gate.check(listOf(20L, 11L)) { peers[it] })
    }

    @Test fun paramsTellAbsentFromWrongKinds() {
        val p = Json.parseToJsonElement(
            """{"multiple":"yes","max":2.5,"ids":[1,2],"bad":[1,"x"],"cid":"5","n":null}""",
        ).jsonObject
        assertEquals(true, p.bool("missing", true))
        assertNull(p.bool("multiple", false))
        assertEquals(2.5, p.number("max", 100)!!, 0.0)
        assertEquals(100.0, p.number("n", 100)!!, 0.0)
        assertEquals(listOf(1L, 2L), p.ids("ids"))
        assertEquals(emptyList<Long>(), p.ids("missing"))
        assertNull(p.ids("bad"))
        // A quoted number is not a number.
        assertNull(p.longOf("cid"))
        assertEquals(listOf(1L, 2L), longs("bad", p).plus(longs("ids", p)).distinct())
    }
}
