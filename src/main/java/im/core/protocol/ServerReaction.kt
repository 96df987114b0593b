/*
 * Decodes a server reaction entry, with defaults for any missing field, and converts it to
 * ReactionCount.
 */
package im.core.protocol

import im.core.model.ReactionCount
import kotlinx.serialization.Serializable

@Serializable
data class ServerReaction(
    val emoji: String = "",
    val count: Int = 0,
    val userIds: List<Long> = emptyList(),
    val mine: Boolean? = null,
) {
    /**
     * A null or missing mine becomes false; note count is passed before emoji.
     */
    fun toModel() = ReactionCount(count, emoji, userIds, mine == true)
}
