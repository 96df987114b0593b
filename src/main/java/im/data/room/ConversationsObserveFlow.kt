/*
 * Each collect subscribes to the source anew, wrapping the downstream collector so every signal
 * becomes a re-read conversation for cid.
 */
package im.data.room

class ConversationsObserveFlow(
    private val source: kotlinx.coroutines.flow.Flow<Any?>,
    private val conversations: ConversationRepository,
    private val cid: Long,
) : kotlinx.coroutines.flow.Flow<Any?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Any?>) {
        source.collect(ConversationsObserveCollector(collector, conversations, cid))
    }
}
