/*
 * Runs full clients against a StubServer over real OkHttp: account logs a phone in, opens a Room
 * database for that device, builds an ImClient and blocks until its connection reports Connected.
 * Tests then act through the send queue, sync engine, drive transfers or LAN migration, and use
 * eventually to poll the local databases until acks and pushes from the server have landed. All
 * clients share one SupervisorJob scope on Dispatchers.IO, which stop cancels before halting the
 * server so background loops end with each test.
 */
package im.core.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import im.core.model.SendStatus
import im.core.network.ConnectionConfig
import im.core.network.ConnectionState
import im.core.network.DeviceInfo
import im.core.network.ImConnection
import im.core.protocol.ServerConversation
import im.data.network.AccountSessionStore
import im.data.network.AppApi
import im.data.network.AuthApi
import im.data.network.FileApiImpl
import im.data.network.ImHttp
import im.data.network.MemoryAccountPersistence
import im.data.network.OkHttpObjectStorage
import im.data.network.OkHttpTransport
import im.data.network.ServerConfig
import im.data.room.LocalDbKey
import im.data.room.RoomImDatabase
import im.core.sync.migrate.MigrateConnector
import im.core.sync.migrate.MigrateHost
import im.core.sync.migrate.MigrateIdentity
import im.core.sync.migrate.MigrateImporter
import im.core.sync.migrate.MigrateOptions
import im.core.sync.migrate.MigrateReceiver
import im.core.sync.migrate.MigrateSender
import im.stub.server.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncJobsTest {
    private lateinit var server: StubServer
    /**
     * SupervisorJob keeps one failing child from cancelling the other clients' loops in the same
     * test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val okHttp = OkHttpClient()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun start() {
        server = StubServer.start()
        System.setProperty("im.server", server.url)
    }

    @After fun stop() {
        // Cancelled before the server stops, so connections and loops end first.
        scope.cancel()
        server.stop()
    }

    private class Account(val uid: Long, val http: ImHttp, val client: ImClient, val db: RoomImDatabase)

    /**
     * The device id defaults to "dev-<phone>"; passing another name for the same phone gives a
     * second device of the same user.
     */
    private fun account(phone: String, device: String = "dev-$phone"): Account {
        val store = AccountSessionStore(MemoryAccountPersistence(null))
        val info = DeviceInfo(device, "Android 15", "Robolectric")
        val http = ImHttp(okHttp, ServerConfig(), info, store)
        val uid = runBlocking { AuthApi(http, store, info).login(phone, "pass1234") }.user.userId
        /**
         * Each device gets its own database, opened by device name and user id.
         */
        val db = RoomImDatabase.openOrRebuild(app, device, uid, LocalDbKey.Cipher(ByteArray(32))).db
        val conn = ImConnection(OkHttpTransport(okHttp, 0), http, info, scope, ConnectionConfig())
        val client = ImClient(
            uid, conn, db, AppApi(http, 18), AppApi(http, 7), AppApi(http, 14), FileApiImpl(http),
            OkHttpObjectStorage(okHttp), scope, { false }, { System.currentTimeMillis() }, AppApi(http, 21), Unit,
            { System.currentTimeMillis() },
        )
        conn.start()
        /**
         * Blocks up to 10 s until the connection is Connected, so tests start on a live
         * connection.
         */
        runBlocking { withTimeout(10_000) { conn.state.first { it is ConnectionState.Connected } } }
        return Account(uid, http, client, db)
    }

    /**
     * Calls block up to 100 times with 100 ms pauses, about 10 s plus the block's own time, and
     * returns the first non-null value.
     */
    private suspend fun <T> eventually(what: String, block: suspend () -> T?): T {
        repeat(100) { block()?.let { return it }; delay(100) }
        throw AssertionError("timed out: $what")
    }

    @Test fun messagesSyncWithGapsOlderHistoryReadsAndRevoke() = runBlocking {
        val zhang = account("13800000001")
        val li = account("13800000002")
        // Creates the single chat with li on the server and applies it locally only for zhang;
        // li's side has to get it from the push.
        val conv = zhang.http.post("/conversations/single", buildJsonObject { put("peer_id", li.uid) }, ServerConversation.serializer(), true)
        zhang.client.sync.applyRemoteConversation(conv)
        val cid = conv.cid

        // send + ack
        val localId = zhang.client.sendQueue.sendText(cid, "hello")
        // Waits for the ack to turn the local row SENT, then requires a server seq above 0.
        val sent = eventually("ack") { zhang.db.messages.byLocalId(localId)?.takeIf { it.sendStatus == SendStatus.SENT } }
        assertTrue(sent.msgSeq > 0)
        // pushed to li, conversation created there
        eventually("li got it") { li.db.messages.bySeq(cid, sent.msgSeq) }
        // 30 more
        repeat(30) { zhang.client.sendQueue.sendText(cid, "m$it") }
        // Once nothing is pending, returns zhang's conversation so its lastMsgSeq can serve as the
        // target for the other devices.
        val last = eventually("all sent") { zhang.db.messages.pending().takeIf { it.isEmpty() }?.let { zhang.db.conversations.get(cid) } }
        eventually("li has all") { li.db.conversations.get(cid)?.takeIf { it.syncedSeq >= last.lastMsgSeq } }

        // a new device of li: starts 20 below the end, older history pages in
        val li2 = account("13800000002", "second")
        // The second device has 31 messages to catch up on; hasMoreHistory must be set, the first
        // loadOlder must bring some messages and the next must report NoMore.
        li2.client.sync.syncCheck(null)
        val c2 = eventually("li2 synced") { li2.db.conversations.get(cid)?.takeIf { it.syncedSeq >= last.lastMsgSeq } }
        assertTrue(c2.hasMoreHistory)
        val older = li2.client.sync.loadOlder(cid)
        assertTrue(older is LoadOlderResult.Loaded && older.count > 0)
        assertEquals(LoadOlderResult.NoMore, li2.client.sync.loadOlder(cid))

        // read mark reaches the sender (the second device signed the first one out)
        li2.client.sync.markReadNow(cid)
        // The read mark is sent at once by markReadNow, and zhang's peerReadSeq must reach the
        // last seq.
        eventually("peer read") { zhang.db.conversations.get(cid)?.takeIf { it.peerReadSeq >= last.lastMsgSeq } }

        // revoke
        val r = zhang.client.sendQueue.revoke(cid, sent.msgSeq)
        assertTrue(r is RevokeResult.Success)
        eventually("revoked at li") { li2.db.messages.bySeq(cid, sent.msgSeq)?.takeIf { it.status == im.core.model.MessageStatus.REVOKED } }
        // Makes the runBlocking lambda return Unit, since JUnit needs a void test method.
        Unit
    }

    @Test fun attachmentsUploadAndDriveTransfersRun() = runBlocking {
        val zhang = account("13800000001")
        val li = account("13800000002")
        val conv = zhang.http.post("/conversations/single", buildJsonObject { put("peer_id", li.uid) }, ServerConversation.serializer(), true)
        zhang.client.sync.applyRemoteConversation(conv)
        // 3000 bytes of the repeating pattern 0, 1, 2 and so on, written to the cache dir.
        val file = java.io.File(app.cacheDir, "a.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val localId = zhang.client.sendQueue.sendFile(conv.cid, file.path, "a.bin", file.length(), "application/octet-stream")
        val sent = eventually("file sent") { zhang.db.messages.byLocalId(localId)?.takeIf { it.sendStatus == SendStatus.SENT } }
        assertTrue(SendQueue.urlOf(sent).isNotEmpty())
        // the same bytes again: instant upload
        val again = zhang.client.sendQueue.sendFile(conv.cid, file.path, "a.bin", file.length(), "application/octet-stream")
        eventually("instant sent") { zhang.db.messages.byLocalId(again)?.takeIf { it.sendStatus == SendStatus.SENT } }

        val driveApi = AppApi(zhang.http, 9)
        // Transfers run on zhang's database with their own AppApi, file API, storage and
        // transport.
        val transfers = im.core.sync.drive.DriveTransfers(app, zhang.db, driveApi, FileApiImpl(zhang.http), OkHttpObjectStorage(okHttp), OkHttpTransport(okHttp, 1), scope, Dispatchers.IO)
        val root = driveApi.spaces().personal.rootId
        // Reserves space for one 3000-byte file under the personal root; the hold id goes with the
        // upload.
        val hold = driveApi.prepare(root, listOf(im.core.protocol.DrivePrepareItem("b.bin", 3000))).holdId
        val src = java.io.File(app.cacheDir, "b.bin").apply { writeBytes(ByteArray(3000) { 1 }) }
        val up = transfers.enqueueUpload(src, "b.bin", root, hold, null)
        // Waits until the transfer row reaches state 5 or 4, then requires 5.
        val done = eventually("uploaded") { zhang.db.driveTransfers.get(up)?.takeIf { it.state == 5 || it.state == 4 } }
        assertEquals(5, done.state)
        val dest = java.io.File(app.cacheDir, "c.bin")
        // Downloads the node the finished upload created; the file written to dest must be 3000
        // bytes.
        val down = transfers.enqueueDownload(done.nodeId, "c.bin", 3000, dest)
        eventually("downloaded") { zhang.db.driveTransfers.get(down)?.takeIf { it.state == 5 || it.state == 4 } }
        assertEquals(3000L, dest.length())
    }

    @Test fun chatHistoryMovesToANewPhoneOverTheLan() = runBlocking {
        val zhang = account("13800000001")
        val li = account("13800000002")
        val conv = zhang.http.post("/conversations/single", buildJsonObject { put("peer_id", li.uid) }, ServerConversation.serializer(), true)
        zhang.client.sync.applyRemoteConversation(conv)
        repeat(3) { zhang.client.sendQueue.sendText(conv.cid, "m$it") }
        eventually("sent") { zhang.db.messages.pending().takeIf { it.isEmpty() } }

        // The new phone shows a code; the old one connects to it, hands over the history and the new one stores it.
        val fresh = RoomImDatabase.openOrRebuild(app, "new", zhang.uid, LocalDbKey.Cipher(ByteArray(32))).db
        val me = MigrateIdentity(zhang.uid, server.url, "张三")
        // The host listens on loopback, and awaitPeer starts before the old phone connects with
        // host.code.
        val host = MigrateHost(scope, me, listOf("127.0.0.1"))
        val peer = scope.async { host.awaitPeer() }
        val out = MigrateConnector.connect(host.code, me, scope).channel
        // Storage reports Long.MAX_VALUE free bytes, and files go under the app's files dir.
        val receiver = MigrateReceiver(fresh, object : MigrateReceiver.Storage { override fun freeBytes() = Long.MAX_VALUE }, { app.filesDir }, MigrateImporter(fresh))
        val received = scope.async { receiver.run(peer.await().channel) {} }
        val sender = MigrateSender(zhang.db)
        // Plans a transfer of this one conversation only; both sides run with no-op progress
        // callbacks.
        sender.run(out, sender.plan(MigrateOptions(setOf(conv.cid), null, false))) {}
        assertEquals(3L, received.await().msgs)
        // Reads back confirmed messages after seq 0, up to 500, takes each content's text field
        // and sorts them so only the set is compared.
        assertEquals(listOf("m0", "m1", "m2"), fresh.messages.confirmedAfter(conv.cid, 0, 500).map { Json.parseToJsonElement(it.content).jsonObject["text"]!!.jsonPrimitive.content }.sorted())
    }
}
