/*
 * Deletes a single drive node by posting its id through AppApi's HTTP client and decoding per-node
 * results.
 */
package im.app.ui.drive

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.presentation.DriveUi
import im.core.protocol.DriveNode
import im.core.protocol.DriveResults
import im.data.network.AppApi
import java.util.concurrent.CancellationException

/**
 * Delete [node] via `/drive/nodes/delete`. A failed first result shows an error hint; otherwise [onChanged]
 * runs. Other failures go to [driveFail].
 */
internal suspend fun deleteNode(
    session: AccountSession,
    node: DriveNode,
    onChanged: () -> Unit,
) {
    try {
        val api = session.drive.api as AppApi
        val r = api.http.post(
            "/drive/nodes/delete",
            api.ids(listOf(node.nodeId), newReqId()),
            DriveResults.serializer(),
            true,
        )
        // Only one id is sent, so only the first result matters; an empty list or an ok entry
        // falls through to onChanged.
        r.results.firstOrNull()?.takeIf { !it.ok }?.let {
            Toasts.show(DriveUi.errorHint(it.code, ""))
            // let is inline, so this returns from deleteNode itself and onChanged never runs.
            return
        }
        onChanged()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        driveFail(e, "delete")
    }
}
