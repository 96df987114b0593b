/*
 * Serializable group id, user id list and operator id; omitted keys decode to zero or empty.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class GroupMembersPayload(
    val groupId: Long = 0L,
    val cid: Long = 0L,
    val userIds: List<Long> = emptyList(),
    val operatorId: Long = 0L
)
