/*
 * Checks three pure chat rules against hand-built messages. The first is which message seq marks
 * the start of each calendar day. The second is which messages the picture viewer pages through
 * and where it opens. The third is how a zoomed picture's pan is clamped, with the rest handed
 * back. The msg helper builds each message, and the at helper gives it a timestamp in the history
 * calendar's zone.
 */
package im.app.ui.chat

import im.core.model.Message
import im.core.model.MessageStatus
import im.core.presentation.HistoryCalendar
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

class ChatRulesTest {
    private val day1 = LocalDate.of(2025, 3, 1)
    private val day2 = LocalDate.of(2025, 3, 2)
    /**
     * Times are built in HistoryCalendar.ZONE, so an hour given here falls on that day in the same
     * zone the day grouping reads.
     */
    private fun at(day: LocalDate, hour: Int) = day.atTime(hour, 0).atZone(HistoryCalendar.ZONE).toInstant().toEpochMilli()

    /**
     * localId defaults to seq, and the viewer test identifies messages by it.
     */
    private fun msg(seq: Long, type: String, ts: Long, status: MessageStatus = MessageStatus.NORMAL, content: String = "{}", localId: Long = seq) =
        Message(cid = 1L, msgSeq = seq, senderId = 2L, type = type, content = content, status = status, ts = ts, createdAt = ts, localId = localId)

    @Test
    fun dayIndexKeepsTheFirstVisibleMessageOfEachDay() {
        val index = firstSeqByDay(
            listOf(
                msg(12, "text", at(day1, 20)),
                msg(9, "image", at(day1, 9)),
                msg(5, "text", at(day1, 8)), // at or below the visible floor
                msg(10, "revoke", at(day1, 7)), // not a day type
                msg(11, "text", at(day2, 10), MessageStatus.REVOKED),
                msg(14, "file", at(day2, 11)),
                msg(0, "text", at(day2, 9)), // not yet sequenced
            ),
            minVisibleSeq = 5L,
        )
        // On day one, only seq 9 and 12 qualify, and 9 is kept. On day two, only 14 qualifies: 11
        // is revoked and 0 has no seq yet.
        assertEquals(mapOf(day1 to 9L, day2 to 14L), index)
    }

    @Test
    fun viewerOpensAtTheTappedImageAmongViewableOnes() {
        val image = """{"url":"https://f/a.jpg","width":4,"height":3}"""
        val pictureFile = """{"url":"https://f/b.png","name":"b.png","mime":"image/png"}"""
        val document = """{"url":"https://f/c.pdf","name":"c.pdf","mime":"application/pdf"}"""
        val messages = listOf(
            msg(1, "image", 1L, content = image),
            msg(2, "file", 2L, content = document),
            msg(3, "image", 3L, MessageStatus.REVOKED, image),
            msg(4, "file", 4L, content = pictureFile),
        )
        // A revoked image and a PDF file are left out, while a file with an image/png mime counts.
        // That gives seq 1 and 4, and the tapped localId 4 sits at index 1.
        val (shown, start) = viewerImages(messages, localId = 4L)
        assertEquals(listOf(1L, 4L), shown.map { it.localId })
        assertEquals(1, start)
        // A message that is not among them opens the first one.
        assertEquals(0, viewerImages(messages, localId = 2L).second)
    }

    @Test
    fun panningAZoomedPictureStopsAtItsEdgeAndHandsBackTheRest() {
        // 1000x500 fitted into 400x400 is 400x200; at 3x the offset may reach (400, 100).
        val zoom = ZoomState().apply {
            box = Size(400f, 400f)
            imageSize = Size(1000f, 500f)
            scale = 3f
        }
        // 400x200 at 3x is 1200x600, so x may reach (1200-400)/2 = 400 and y (600-400)/2 = 100.
        // Moving 300 across stays inside, so 0 is handed back.
        assertEquals(0f, zoom.panBy(Offset(300f, 0f)), 0f)
        // The part past the edge goes back to the caller, which pages the viewer with it.
        assertEquals(50f, zoom.panBy(Offset(150f, 500f)), 0f)
        assertEquals(Offset(400f, 100f), zoom.offset)
    }
}
