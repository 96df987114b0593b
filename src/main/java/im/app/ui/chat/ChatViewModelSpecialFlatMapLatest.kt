/*
 * Builds the inner flow for one flat-map-latest stage and streams it into the collector. The kind
 * chooses among the chat's latest-message window, a group, that group's members, or a ticker.
 */
package im.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal class ChatViewModelSpecialFlatMapLatest(
    private val model: ChatViewModel,
    private val kind: Int
) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, value: Any?) {
      when (kind) {
        0 -> {
          // Latest messages of this chat, up to the requested count
          val limit = value as Int
          val messages = model.account.db.messages
          val database = model.account.db
          val cid = model.cid
          // distinctUntilChanged drops consecutive equal values from the latest-message flow, so a
          // change elsewhere in the database re-reads the window without emitting it again.
          val keys = database.msgVersion
          val latest = database.guarded(keys.map { messages.latest(cid, limit) }.distinctUntilChanged())
          latest.collect(ChatViewModelWindowCollector(collector, limit, 0))
        }
        1 -> {
          val id = value as Long
          // An id of zero or less emits a single null instead of querying the database.
          collector.emitAll(if (id > 0L) model.account.db.groups.observe(id) else flowOf(null))
        }
        2 -> {
          val id = value as Long
          // Likewise, an invalid id emits one empty list.
          collector.emitAll(if (id > 0L) model.account.db.groups.observeMembers(id) else flowOf(emptyList<Nothing>()))
        }
        else -> collector.emitAll(flow<Long> { emitTicks(value as Long, model) })
      }
    }

}
