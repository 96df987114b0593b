/*
 * Clears a conversation's history through the session and reports the outcome as a toast.
 */
package im.app.ui.chat

import im.app.AccountSession
import im.app.ui.components.Toasts
import java.util.concurrent.CancellationException

suspend fun clearHistory(session: AccountSession, cid: Long) {
    try {
        session.clearHistory(cid)
        Toasts.show("聊天记录已清空")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toasts.show("网络不可用，请稍后再试")
    }
}
