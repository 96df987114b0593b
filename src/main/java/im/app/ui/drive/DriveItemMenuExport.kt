/*
 * Exports one drive node for chat forwarding and stores the result on the menu.
 */
package im.app.ui.drive

import im.app.AccountSession
import im.core.protocol.DriveNode
import java.util.concurrent.CancellationException

/** Export [node] so it can be forwarded to chats; a non-empty result is handed to [menu]. Failures go to [driveFail]. */
internal suspend fun exportForForwarding(session: AccountSession, node: DriveNode, menu: DriveItemMenu) {
    try {
        val exported = exportForChat(session, listOf(node.nodeId))
        // An empty export leaves menu.forwarding untouched.
        if (exported.isNotEmpty()) menu.forwarding = exported
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported through
        // driveFail.
        throw e
    } catch (e: Exception) {
        driveFail(e, "export")
    }
}
