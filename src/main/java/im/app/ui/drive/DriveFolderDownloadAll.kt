/*
 * Enqueues each node in list order, then shows one toast after the loop, even for an empty list.
 */
package im.app.ui.drive

import im.app.AccountSession
import im.app.ui.components.Toasts
import im.core.protocol.DriveNode

// 将列表中的条目逐个加入下载队列，完成后提示。
internal suspend fun downloadAll(account: AccountSession, list: ArrayList<DriveNode>) {
    list.forEach { enqueueDownload(account, it) }
    Toasts.show("已加入下载列表")
}
