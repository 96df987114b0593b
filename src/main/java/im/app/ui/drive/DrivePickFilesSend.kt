/*
 * Exports the picked drive nodes for chat, queues each exported item as a forward to conversation
 * cid, then calls done; any other failure goes to driveFail instead.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.app.AccountSession
import im.core.protocol.DriveNode
import java.util.concurrent.CancellationException

internal suspend fun drivePickFilesSend(
    session: AccountSession,
    picked: SnapshotStateList<DriveNode>,
    done: () -> Unit,
    cid: Long,
    sending: MutableState<Boolean>,
) {
    try {
        val ids = picked.map { it.nodeId }
        val items = exportForChat(session, ids)
        for (item in items) session.client.sendQueue.sendForward(cid, item)
        done()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        driveFail(e, "send from drive")
    } finally {
        // This runs after success, failure or cancellation, so the sending flag set by the caller
        // is always cleared.
        sending.value = false
    }
}
