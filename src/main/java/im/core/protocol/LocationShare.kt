/*
 * Serializable share record; every field except shareId takes its default when missing from
 * decoded input.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LocationShare(
    val shareId: Long,
    val cid: Long = 0,
    val status: Int = 1,
    val startedBy: Long = 0,
    val startedAt: Long = 0,
    val endedAt: Long = 0,
    val members: List<LocationShareMember> = emptyList(),
    val positions: List<LocationSharePosition>? = null,
) {
    /**
     * Matches members by userId only, ignoring tenantId and positions; an empty members list gives
     * false.
     */
    fun has(imId: Long): Boolean = members.any { it.userId == imId }
}
