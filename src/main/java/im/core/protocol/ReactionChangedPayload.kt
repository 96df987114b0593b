/*
 * Serializable reaction change; every field has a default, so absent keys decode as zero, empty or
 * false.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ReactionChangedPayload(
    val cid: Long = 0,
    val msgSeq: Long = 0,
    val userId: Long = 0,
    val emoji: String = "",
    val on: Boolean = false,
    val reactions: List<ServerReaction> = emptyList()
)
