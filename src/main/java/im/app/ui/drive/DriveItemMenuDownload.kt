/*
 * Queues a drive node for download; the confirmation toast shows only if enqueueDownload returns
 * without throwing.
 */
package im.app.ui.drive

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.protocol.DriveNode

/** Enqueue [node] for download, then tell the user it was added to the download list. */
internal suspend fun enqueueAndNotify(session: AccountSession, node: DriveNode) {
    enqueueDownload(session, node)
    Toasts.show("已加入下载列表")
}
