/*
 * Writes search progress into MessageSearchState in a fixed order. All fields are cleared first,
 * then local hits are set, then server hits or a failure message. serverDone is set last, so a
 * reader can tell that the server stage ended.
 */
package im.app.ui.conversations

import im.app.AccountSession
import im.app.ui.chat.textOf
import im.core.sync.toLocal
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.presentation.CardUi
import im.core.presentation.ChatHistory
import im.core.presentation.LocalSearch
import im.core.presentation.SummaryFormatter
import im.data.network.MessageSearchApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/** 单次搜索流程：防抖 → 本地 → 服务器（限流/失败分类），任何步骤被取消即停。 */
internal suspend fun runMessageSearch(state: MessageSearchState, query: String, account: AccountSession, api: MessageSearchApi) {
	state.local = null
	state.server = null
	state.serverDone = false
	state.failed = null
	// An empty query leaves every field cleared and serverDone false.
	if (query.isEmpty()) return
	// If the caller cancels the coroutine during this delay, no search runs.
	delay(300)
//  本地
	val loc = try {
		withContext(Dispatchers.Default) {
			account.db.conversations.all().mapNotNull { c ->
				yield()
//  按类型预取文本消息，再逐条匹配；msgSeq 最大的命中作为摘要。
				val hits = account.db.messages.ofTypes(c.cid, setOf("text")).filter {
					// Only messages above minVisibleSeq count. With minVisibleSeq 10, msgSeq 10 is
					// skipped and msgSeq 11 may match.
					it.cid == c.cid && query.isNotEmpty() && it.msgSeq > c.minVisibleSeq && it.type == "text" && ChatHistory.matches(it, null, query)
				}
				// Hits at msgSeq 3, 8 and 5 give one Hit built from message 8 with count 3. A
				// conversation with no hits yields null and is dropped.
				hits.maxByOrNull { it.msgSeq }?.let {
					LocalSearch.Hit(text = CardUi.string("text", SummaryFormatter.parse(it.content)), count = hits.size, cid = c.cid, seq = it.msgSeq, ts = it.ts)
				}
			}
		}
	} catch (e: CancellationException) { throw e } catch (e: Exception) { // 本地搜索失败时本地结果为空，不影响服务器段
		ImLog.sink.log('W', "MessageSearch", "local search failed", e); emptyList()
	}
	state.local = loc
//  服务器
	try {
		state.server = api.search(query).map { LocalSearch.Hit(text = textOf(it.message.toLocal()), count = it.count, cid = it.cid, seq = it.message.msgSeq, ts = it.message.ts) }
	} catch (e: CancellationException) {
		// Rethrowing keeps cancellation from being reported as a failure.
		throw e
	} catch (e: ApiException) {
		// 1004：请求过于频繁
		state.failed = if (e.code == 1004) "搜索太频繁了，稍后再试" else "搜索失败"
	} catch (e: Exception) {
		// Other errors set no failed text, so both server and failed stay null.
		ImLog.sink.log('W', "MessageSearch", "search failed", e) // 本地区照常显示，服务器段留空
	}
	// Reached after success or after any failure other than cancellation.
	state.serverDone = true
}
