/*
 * Fetches one quoted message by seq from the local database, adds it to the observed quote map
 * keyed by seq, fills in the sender's org data, and always releases that seq's in-flight mark.
 */
package im.app.ui.chat

import kotlinx.coroutines.flow.update
import kotlin.coroutines.cancellation.CancellationException

/** 按 seq 从本地库取被引用消息。
 *  此函数全程 best-effort：任何问题只表示“本地没有”，绝不向外报错。*/
internal suspend fun ChatViewModel.loadQuoted(seq: Long) {
    try {
        val msg = try { account.db.messages.bySeq(cid, seq) } catch (_: Throwable) { null }
        if (msg != null) {
            // Map 整体换新：StateFlow 用结构相等判是否“同一值”，原地改旧引用不会触发观察者。
            _quotedFromDb.update { it + (seq to msg) }
            // 补齐引用发送者的 org 信息，失败忽略。
            try { account.org.ensure(listOf(msg.senderId)) } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
        }
        // 库里没有：不落 map。
    } finally {
        // 无论成败移除在途标记，否则该 seq 永久无法重试。
        quotedLoading.remove(seq)
    }
}
