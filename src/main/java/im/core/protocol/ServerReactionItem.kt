package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * Reactions grouped by message sequence number.
 */
@Serializable
data class ServerReactionItem(
    val msgSeq: Long = 0L,
    val reactions: List<ServerReaction> = emptyList(),
)
