/*
 * Renames one drive node through AppApi with a new request id and calls onChanged only after the
 * call returns.
 */
package im.app.ui.drive

import im.app.AccountSession
import im.core.protocol.DriveNode
import im.data.network.AppApi
import java.util.concurrent.CancellationException

/**
 * Rename [node] to [name] via [AppApi.rename]. [onChanged] runs after a successful rename; failures go to
 * [driveFail].
 */
internal suspend fun renameNode(
    session: AccountSession,
    node: DriveNode,
    name: String,
    onChanged: () -> Unit,
) {
    try {
        // A drive api that is not an AppApi fails this cast, and the error is reported through
        // driveFail.
        val api = session.drive.api as AppApi
        val req = newReqId()
        api.rename(node.nodeId, name, req)
        onChanged()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        driveFail(e, "rename")
    }
}
