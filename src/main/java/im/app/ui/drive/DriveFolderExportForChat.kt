/*
 * Exports the selected ids for chat and stores the result in the menu's forwarding field, which
 * opens forwarding. An empty result changes nothing.
 */
package im.app.ui.drive

import im.app.AccountSession
import java.util.concurrent.CancellationException

// 导出所选条目用于聊天，结果非空时打开转发。
internal suspend fun exportForChatAndForward(
    account: AccountSession,
    ids: List<Long>,
    menu: DriveItemMenu
) {
    try {
        val files = exportForChat(account, ids)
        if (files.isNotEmpty()) menu.forwarding = files
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        driveFail(e, "export")
    }
}
