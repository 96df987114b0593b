/*
 * Decodes one organization join invite and copies it field for field into the core OrgJoinInvite
 * model.
 */
package im.data.network

import im.core.model.OrgJoinInvite
import kotlinx.serialization.Serializable

/**
 * Only inviteId is required; absent fields decode to empty, zero or, for status, 1.
 */
@Serializable
data class JoinInviteDto(
    val inviteId: Long,
    val phone: String = "",
    val name: String = "",
    val mainDeptId: Long = 0L,
    val deptIds: List<Long> = emptyList(),
    val inviterName: String = "",
    val status: Int = 1,
    val expireAt: Long = 0L,
    val createdAt: Long = 0L,
) {
    fun toModel() = OrgJoinInvite(
        inviteId = inviteId,
        phone = phone,
        name = name,
        mainDeptId = mainDeptId,
        deptIds = deptIds,
        inviterName = inviterName,
        status = status,
        expireAt = expireAt,
        createdAt = createdAt,
    )
}
