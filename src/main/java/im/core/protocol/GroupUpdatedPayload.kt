/*
 * Serializable group-update payload: missing fields become zero or empty, except muteAll and
 * updatedAt, which become null.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class GroupUpdatedPayload(
    val groupId: Long = 0,
    val cid: Long = 0,
    val name: String = "",
    val notice: String = "",
    val ownerId: Long = 0,
    val muteAll: Int? = null,
    val updatedAt: Long? = null,
)
