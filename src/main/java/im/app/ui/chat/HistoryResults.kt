/*
 * Combines chat-history search results for one conversation from the local database and from paged
 * server results, and holds them as Compose state. loadLocal fills the local list; each loadMore
 * call appends one server page and moves the cursor on. items merges both lists and stays empty
 * until loadLocal has finished.
 */
package im.app.ui.chat

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import im.app.AccountSession
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.Message
import im.core.presentation.ChatHistory
import im.core.presentation.HistoryCategory
import im.core.sync.toLocal
import im.data.network.MessageSearchApi
import im.data.network.SearchFilter

import java.util.HashSet
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 查找聊天记录的结果：本地匹配结果 + 服务端分页结果，两者按 msgSeq 合并去重。
 */
internal class HistoryResults(
    private val account: AccountSession,
    private val api: MessageSearchApi,
    private val cid: Long,
    internal val q: HistoryQuery,
) {
    internal var local by mutableStateOf<List<Message>?>(null)   // null = 本地尚未载入
    internal var server by mutableStateOf(emptyList<Message>())
    private var next by mutableStateOf(0L)                      // 起始为 0；开始后为 0 表示服务端已穷尽
    var started by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var failed by mutableStateOf<String?>(null)
        private set
    var offline by mutableStateOf(false)
        private set

    /**
     * Server messages whose msgSeq is already in the local list are dropped, and the rest are
     * sorted newest first. For example, local seqs [9, 5] and server seqs [7, 5] give [9, 7, 5].
     */
    val items: List<Message> by derivedStateOf {
        val loc = local ?: return@derivedStateOf emptyList()
        (loc + server.filter { s -> loc.none { it.msgSeq == s.msgSeq } }).sortedByDescending { it.msgSeq }
    }

    /**
     * Because of the started check, the initial 0 cursor does not count as exhausted.
     */
    val done: Boolean get() = started && next == 0L

    /** 按分类载入本地候选消息，并在 Default 调度器上按 [ChatHistory.matches] 过滤。 */
    suspend fun loadLocal() {
        val db = account.db
        // 按分类选出需要载入的本地消息类型
        val kinds = when (q.category) {
            // With no category, an empty query and a sender filter, every sender-visible type is
            // loaded; otherwise only text is loaded.
            null -> if (q.query.isBlank() && q.senderId > 0L) ChatHistory.SENDER_TYPES else setOf("text")
            HistoryCategory.MEDIA -> setOf("image", "file")
            HistoryCategory.FILE -> setOf("file")
            HistoryCategory.LINK -> setOf("text")
            HistoryCategory.LOCATION -> setOf("location")
        }
        val candidates = db.messages.ofTypes(cid, kinds)
        // Matching runs off the caller's dispatcher, because the candidate list may be large.
        val mid = withContext(Dispatchers.Default) {
            candidates.filter { ChatHistory.matches(it, q.category, q.query, q.senderId) }
        }
        local = mid
    }

    /** 拉取下一页服务端结果，去掉已载入过的服务端消息（按 msgSeq）。 */
    suspend fun loadMore() {
        // This guard stops overlapping requests and stops requests after the last page.
        if (loading || done) return
        loading = true
        failed = null
        offline = false
        try {
            // 媒体分类：关键词传空，靠 mediaType 过滤
            val kw = if (q.category == HistoryCategory.MEDIA) "" else q.query
            val cursor = if (started) next else 0L
            val page = api.searchIn(cid, kw, cursor, SearchFilter(q.category?.param.orEmpty(), q.senderId))
            // This only checks earlier server pages. Overlap with local results is removed in
            // items.
            val localSeqs = server.mapTo(HashSet()) { it.msgSeq }
            server = server + page.items.map { it.message.toLocal() }.filter { it.msgSeq !in localSeqs }
            next = page.nextBeforeSeq
            started = true
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not mark it as offline.
            throw e
        } catch (e: ApiException) {
            failed = if (e.code == 1004) "查找太频繁了，稍后点击重试" else "加载失败，点击重试"
        } catch (e: Exception) {
            ImLog.sink.log('W', "ChatHistory", "search failed", e)
            // Errors that are not API errors are logged and shown as offline, with failed left
            // null.
            offline = true
        } finally {
            loading = false
        }
    }
}
