/*
 * Shares a drive node by reading its current ACL, merging in the selected users and departments,
 * and writing the whole list back before any chat cards are sent. A failed ACL write jumps to the
 * catch, so no cards are sent, and any non-cancellation error goes to driveFail while the sheet
 * still closes.
 */
package im.app.ui.drive

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.presentation.DriveUi
import im.core.presentation.OrgSelection
import im.core.protocol.DriveGrant
import im.core.protocol.DriveNode
import im.data.network.AppApi
import im.data.network.DriveGrantItem
import java.util.concurrent.CancellationException

/**
 * Execute a confirmed drive-share action:
 *   1) merge new grants at [role] into the node's existing ACL then PUT,
 *   2) optionally send share cards to the selected users, skipping self,
 *   3) toast and call [onDone] to close the sheet.
 */
internal suspend fun runDriveShare(
    session: AccountSession,
    node: DriveNode,
    selection: OrgSelection,
    sendToChat: Boolean,
    onDone: () -> Unit,
    role: Int,
) {
    val users = selection.users
    val nodeId = node.nodeId
    val drive = session.drive
    try {
        // 1) merge grants into the existing ACL so we don't drop prior grants
        val existing = (drive.api as AppApi).acl(nodeId).own
        // Keying by (subject type, id) collapses duplicates, keeps existing grants in their order,
        // and appends new subjects at the end.
        val merged = LinkedHashMap<Pair<Int, Long>, DriveGrant>()
        for (g in existing) merged[g.subjectType to g.subjectId] = g
        // subject type 1 = user, 2 = department
        for (u in users) {
            // Roles only rise: with an existing role of 3 and a requested role of 1, maxOf keeps
            // 3.
            val prev = merged[1 to u.userId]?.role ?: 0
            merged[1 to u.userId] =
                DriveGrant(1, u.userId, maxOf(role, prev))
        }
        for (d in selection.depts) {
            val prev = merged[2 to d.deptId]?.role ?: 0
            merged[2 to d.deptId] =
                DriveGrant(2, d.deptId, maxOf(role, prev))
        }
        (drive.api as AppApi).putAcl(node.nodeId, newReqId(), merged.values.map { DriveGrantItem(it.subjectType, it.role, it.subjectId) })

        // 2) optional in-chat forward to each recipient, skipping self
        var failed = 0
        if (sendToChat) {
            val targets = users.map { it.userId }.filter { it != session.userId }
            failed = sendShareCards(session, nodeId, targets)
        }

        // 3) feedback + close
        DriveUi.ROLES
        Toasts.show(if (failed == 0) "已分享" else "$failed 人没有发送成功")
        onDone()
    } catch (ce: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a share failure.
        throw ce
    } catch (e: Exception) {
        driveFail(e, "share")
        onDone()
    }
}
