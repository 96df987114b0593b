/*
 * Checks rules of SyncEngine and SendQueue on a real Room database for user 1, with an
 * ImConnection whose start is never called. Each test seeds conversation rows directly, calls one
 * rule and reads the outcome back from the database or the returned value. The scope and database
 * are closed after each test.
 */
package im.core.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.Message
import im.core.model.MessageGap
import im.core.model.SendStatus
import im.core.network.ConnectionConfig
import im.core.network.DeviceInfo
import im.core.network.ImConnection
import im.core.protocol.ImageContent
import im.core.protocol.ProtocolJson
import im.core.protocol.SyncGap
import im.data.network.AccountSessionStore
import im.data.network.AppApi
import im.data.network.FileApiImpl
import im.data.network.ImHttp
import im.data.network.MemoryAccountPersistence
import im.data.network.OkHttpObjectStorage
import im.data.network.OkHttpTransport
import im.data.network.ServerConfig
import im.data.room.LocalDbKey
import im.data.room.RoomImDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rules of the sync engine and the send queue, on a local database and no connection. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val db = RoomImDatabase.openOrRebuild(app, "rules", 1L, LocalDbKey.Cipher(ByteArray(32))).db
    private val http = ImHttp(OkHttpClient(), ServerConfig(), DeviceInfo("d", "Android 15", "Robolectric"), AccountSessionStore(MemoryAccountPersistence(null)))
    private val conn = ImConnection(OkHttpTransport(OkHttpClient(), 0), http, DeviceInfo("d", "Android 15", "Robolectric"), scope, ConnectionConfig())
    private val sync = SyncEngine(1L, conn, db, AppApi(http, 18), AppApi(http, 7), scope, SyncConfig())

    @After fun close() {
        scope.cancel()
        db.close()
    }

    @Test fun aSyncGapSkipsAheadAtOnceOrIsRecordedBelowStoredHistory() = runBlocking {
        // Nothing stored below the cursor (minSeq == syncedSeq): the cursor just jumps.
        db.conversations.upsert(Conversation(cid = 5, type = ConvType.SINGLE, syncedSeq = 10, minSeq = 10, remoteMaxSeq = 10))
        // Cursor 10 and a gap of 20, 25: syncedSeq becomes 19, one below 20, and remoteMaxSeq
        // takes 25.
        val jumped = sync.applyGap(SyncGap(5, 20, 25))!!
        assertEquals(19L, jumped.syncedSeq)
        assertEquals(25L, jumped.remoteMaxSeq)
        assertEquals(emptyList<MessageGap>(), db.gaps.of(5))

        // History below the cursor: the skipped seqs become a gap that cannot be filled, and absorb
        // steps over it.
        db.conversations.upsert(Conversation(cid = 6, type = ConvType.SINGLE, syncedSeq = 10, minSeq = 2, remoteMaxSeq = 10))
        sync.applyGap(SyncGap(6, 20, 25))
        // The recorded gap runs from 11, one above the old cursor, to 19, one below the gap start,
        // with false as its last field.
        assertEquals(listOf(MessageGap(6, 11, 19, false)), db.gaps.of(6))
        // Absorbing from seq 10 steps over the 11 to 19 gap and returns 19.
        assertEquals(19L, sync.absorb(6, 10))
    }

    @Test fun onlyAttachmentsStillUploadingCanBeCancelledAndAResendUploadsAgain() = runBlocking {
        val queue = SendQueue(
            1L, conn, db, AppApi(http, 18), sync, scope, SendConfig(), ClientMsgIdGenerator(), FileApiImpl(http),
            OkHttpObjectStorage(OkHttpClient()), { true }, { 0L }, SendChain(db, 4), Unit, { 1000L }, Dispatchers.IO,
        )
        db.conversations.upsert(Conversation(cid = 7, type = ConvType.SINGLE))
        val image = ProtocolJson.encodeToJsonElement(ImageContent.serializer(), ImageContent(width = 1, height = 1, size = 3))
        // An image with a local path and no URL yet waits for its upload, so it can still be
        // cancelled.
        val waiting = queue.enqueueAttachment(7, "image", image, "/nowhere/a.jpg", 0L)
        val sticker = queue.enqueueAttachment(7, "image", ProtocolJson.encodeToJsonElement(ImageContent.serializer(), ImageContent(url = "u")), "", 0L)

        // The sticker already has its URL, so it goes straight to sending and cannot be cancelled.
        assertNull(queue.cancelUpload(sticker))
        // Cancelling returns the local path to discard and deletes the message row.
        assertEquals("/nowhere/a.jpg", queue.cancelUpload(waiting)?.discardPath)
        assertNull(db.messages.byLocalId(waiting))

        // A failed attachment without a URL is queued for its upload again.
        val failed = queue.enqueueAttachment(7, "image", image, "/nowhere/b.jpg", 0L)
        // failPending with code 6000 marks the row FAILED.
        queue.failPending(failed, 6000)
        assertEquals(SendStatus.FAILED, db.messages.byLocalId(failed)!!.sendStatus)
        // Having no URL, the resent attachment goes back to PENDING with uploadState 1.
        queue.resend(failed)
        val again = db.messages.byLocalId(failed)!!
        assertEquals(SendStatus.PENDING, again.sendStatus)
        assertEquals(1, again.uploadState)
    }

    @Test fun aMessageHandedToTheQueueIsStoredAndItsOutcomeFollowsItsRow() = runBlocking {
        val queue = SendQueue(
            1L, conn, db, AppApi(http, 18), sync, scope, SendConfig(), ClientMsgIdGenerator(), FileApiImpl(http),
            OkHttpObjectStorage(OkHttpClient()), { true }, { 0L }, SendChain(db, 4), Unit, { 1000L }, Dispatchers.IO,
        )
        db.conversations.upsert(Conversation(cid = 8, type = ConvType.SINGLE))
        // An image still to be uploaded: the queue stores it and leaves it to the (paused) upload loop.
        val image = ProtocolJson.encodeToJsonElement(ImageContent.serializer(), ImageContent(width = 1, height = 1, size = 3))
        // Enqueued with uploadState 1 and a local path, so it stays queued for an upload.
        val localId = queue.enqueue(
            Message(cid = 8, clientMsgId = queue.ids.next(), senderId = queue.selfId, type = "image", content = image.toString(),
                sendStatus = SendStatus.PENDING, uploadState = 1, localPath = "/nowhere/c.jpg", createdAt = 1L),
        )
        assertEquals(8L, db.messages.byLocalId(localId)!!.cid)
        // Still queued when the wait ends.
        assertEquals(SendOutcome.Accepted, queue.awaitOutcome(localId, 200L))
        queue.failPending(localId, 5005)
        // outcomeOf reads the failure code 5005 back from the row.
        assertEquals(SendOutcome.Failed(5005), queue.outcomeOf(8, localId))
        // Writing SENT with seq 42 straight to the row is enough for awaitOutcome to report
        // Sent(42).
        db.messages.update(db.messages.byLocalId(localId)!!.copy(sendStatus = SendStatus.SENT, msgSeq = 42))
        assertEquals(SendOutcome.Sent(42), queue.awaitOutcome(localId, 200L))
    }
}
