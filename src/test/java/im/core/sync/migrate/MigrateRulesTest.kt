/*
 * Checks two parts of the migration code: MigrateRows.merge, which combines the receiver's gap
 * spans with a sent batch's spans, and MigrateChannel, run over a real loopback socket pair. The
 * merge test uses the same inputs twice, changing only minVisibleSeq. The channel test builds both
 * ends with the same 32-byte key and its own IO scope, which it cancels at the end.
 */
package im.core.sync.migrate

import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MigrateRulesTest {
    @Test fun mergeKeepsOnlyTheSeqsBothSidesLackFillableAboveTheFloor() = runBlocking {
        // The receiver lacks 12..16 of 10..20, the batch lacks 14..20 of 10..30: only 14..16 is
        // missing on both sides.
        val recv = MigrateMerge.Recv(10, 20, 0, 0, 20, listOf(GapSpan(12, 16, false)))
        val send = MigrateMerge.Send(0, 0, 10, 30, arrayListOf(GapSpan(14, 20, false)))
        val r = MigrateRows.merge(recv, send) { it }
        // syncedSeq follows the batch's upper end, 30, not the receiver's 20.
        assertEquals(30L, r.syncedSeq)
        // Both input spans carry false in the third field; only the 14..16 overlap comes back, set
        // to true.
        assertEquals(listOf(GapSpan(14, 16, true)), r.gaps)
        // Below a visible start of 16 the hole can no longer be filled.
        val hidden = MigrateRows.merge(recv.copy(minVisibleSeq = 16), send) { it }
        assertEquals(listOf(GapSpan(14, 16, false)), hidden.gaps)
    }

    @Test fun framesTravelSealedAndAByeEndsTheOtherSideWithItsReason() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val key = ByteArray(32) { 7 }
        ServerSocket(0).use { server ->
            val accepted = scope.async { server.accept() }
            val a = Socket("127.0.0.1", server.localPort)
            val b = accepted.await()
            // Each end is started before the first send; left passes true and right false as the
            // fourth argument.
            val left = MigrateChannel(a.getInputStream(), a.getOutputStream(), key, true, scope, a, 10_000, 30_000).also { it.start() }
            val right = MigrateChannel(b.getInputStream(), b.getOutputStream(), key, false, scope, b, 10_000, 30_000).also { it.start() }

            left.send(buildJsonObject { put("t", "hello"); put("v", 1) })
            assertEquals(1L, right.expect("hello").long("v"))
            // As the assertions show, the receiver gets only the first 3 of the 4 bytes, under
            // chunk index 3.
            left.sendChunk(3, byteArrayOf(1, 2, 3, 4), 3)
            val chunk = right.receive() as MigratePlain.Chunk
            assertEquals(3, chunk.idx)
            assertArrayEquals(byteArrayOf(1, 2, 3), chunk.data)

            // bye runs concurrently, so left is already waiting in expect when it arrives; it
            // surfaces there as a MigrateException with reason SPACE and message "4096".
            scope.async { right.bye("space", 4096) }
            try {
                left.expect("ready")
                // Reaching this line means the bye did not end the wait.
                fail()
            } catch (e: MigrateException) {
                assertEquals(MigrateFailure.SPACE, e.reason)
                assertEquals("4096", e.message)
            }
        }
        // Cancels whatever is still running in the scope that both channels were given.
        scope.cancel()
    }
}
