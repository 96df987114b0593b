/*
 * Opens a Room database through RoomImDatabase.openOrRebuild, using a LocalDbKey.Cipher over a
 * fixed 32-byte key, and checks two rules of the local store. A server copy of a message replaces
 * the pending local row that has the same client id. Gap ranges of a conversation merge when
 * stored and are cut at the visible start. Each test closes the database it opened.
 */
package im.data.room

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import im.core.model.Message
import im.core.model.MessageGap
import im.core.model.SendStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalDbTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val key = LocalDbKey.Cipher(ByteArray(32) { it.toByte() })

    private fun open() = RoomImDatabase.openOrRebuild(app, "h", 7L, key)

    @Test
    fun serverCopyOfAPendingMessageReplacesItByClientId() = runBlocking {
        val db = open().db
        // The row is PENDING with no msgSeq; insert returns its local id, kept to check that the
        // row survives.
        val localId = db.messageDao.insert(
            Message(cid = 3, clientMsgId = "c1", senderId = 1, type = "text", content = "{\"text\":\"hi\"}",
                sendStatus = SendStatus.PENDING, createdAt = 10).toEntity(),
        )
        db.messages.upsertFromServer(
            listOf(Message(cid = 3, msgSeq = 5, clientMsgId = "c1", senderId = 1, type = "text", content = "{\"text\":\"hi\"}", ts = 20, createdAt = 20)),
        )

        val rows = db.messages.latest(3, 10)
        assertEquals(1, rows.size)
        // The local id is unchanged, so the row was updated in place rather than added; it took
        // msgSeq 5 and SENT from the server copy.
        assertEquals(localId, rows[0].localId)
        assertEquals(5L, rows[0].msgSeq)
        assertEquals(SendStatus.SENT, rows[0].sendStatus)
        db.close()
    }

    @Test
    fun gapsMergeOnPutAndAreCutAtTheVisibleStart() = runBlocking {
        val db = open().db
        db.gaps.put(MessageGap(4, 10, 20, true))
        db.gaps.put(MessageGap(4, 10, 30, true))
        // The spans 10..20 and 10..30 for conversation 4 are stored as one span, 10..30.
        assertEquals(listOf(MessageGap(4, 10, 30, true)), db.gaps.of(4))

        db.gaps.trimUpTo(4, 15)
        // Trimming up to 15 leaves 16..30, because everything at or below 15 is cut.
        assertEquals(listOf(MessageGap(4, 16, 30, true)), db.gaps.of(4))
        db.close()
    }
}
