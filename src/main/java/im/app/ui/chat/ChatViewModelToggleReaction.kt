/*
 * Toggles an emoji reaction on a message and turns any failure into a log entry and a retry
 * notice.
 */
package im.app.ui.chat

import im.core.model.ImLog
import im.core.model.Message

import java.util.concurrent.CancellationException

suspend fun ChatViewModel.runToggleReaction(m: Message, emoji: String) {
    try { account.client.reactions!!.toggle(cid, m.msgSeq, emoji) }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        ImLog.sink.log('W', "ChatViewModel", "toggle reaction failed", e)
        notice.setValue("操作没有成功，请重试")
    }
}
