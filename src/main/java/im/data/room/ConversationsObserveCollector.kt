/*
 * Turns each upstream change signal into a fresh ConversationRepository read for one conversation id,
 * sent to the wrapped collector.
 */
package im.data.room

class ConversationsObserveCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Any?>,
    private val source: ConversationRepository,
    private val cid: Long,
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The upstream value only signals a change; the conversation is re-read.
        (value as Number).toLong()
        collector.emit(source.get(cid))
    }
}
