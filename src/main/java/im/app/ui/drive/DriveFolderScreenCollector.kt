/*
 * Kind 0 watches a stream of changed folder ids and bumps a reload counter when the change is for
 * this folder. Kind 1 turns each conversation list into the cid of the single chat with one peer
 * and forwards it downstream. The field id holds the node id in one case and the peer id in the
 * other. The field target is the counter or the downstream collector.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableIntState

import im.core.model.ConvType
import im.core.model.Conversation

import kotlinx.coroutines.flow.FlowCollector

/**
 * Either bumps the folder reload counter when a change for this folder (or for all, id 0) arrives,
 * or maps a conversation list to the id of the single chat with the given peer and passes it on.
 */
class DriveFolderCollector private constructor(
    private val kind: Int,
    private val id: Long,
    private val target: Any,
) : FlowCollector<Any?> {

    constructor(nodeId: Long, reloadState: MutableIntState) : this(0, nodeId, reloadState)

    constructor(downstream: FlowCollector<Long>, peerId: Long) : this(1, peerId, downstream)

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val changedId = (value as Number).toLong()
                // With id 42, emissions of 42 or 0 bump the counter and an emission of 7 is
                // ignored.
                if (changedId == id || changedId == 0L) {
                    val reloadState = target as MutableIntState
                    reloadState.intValue = reloadState.intValue + 1
                }
            }
            else -> {
                // Only the first SINGLE conversation with a matching peer counts. If there is no
                // match or the cid is null, nothing is emitted, so downstream receives values only
                // for lists that contain that chat. A non-list value or a non-Conversation element
                // throws ClassCastException.
                val match = (value as List<*>).firstOrNull {
                    val conversation = it as Conversation
                    conversation.type == ConvType.SINGLE && conversation.peerId == id
                } as Conversation?
                val cid = match?.cid
                if (cid != null) {
                    @Suppress("UNCHECKED_CAST")
                    (target as FlowCollector<Long>).emit(cid)
                }
            }
        }
    }
}
