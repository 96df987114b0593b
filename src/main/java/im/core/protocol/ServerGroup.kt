package im.core.protocol

import im.core.model.GroupInfo
import kotlinx.serialization.Serializable

/**
 * 群详情。
 * [muteAll]：全员禁言
 */
@Serializable
data class ServerGroup(
    val groupId: Long,
    val cid: Long,
    val name: String = "",
    val ownerId: Long = 0,
    val notice: String = "",
    val type: Int = 1,
    val memberCount: Int = 0,
    val muteAll: Int = 0,
    val status: Int = 1,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    /** 群成员 ID 列表，缺省为空 */
    val avatarMemberIds: List<Long> = emptyList(),
    /** 租户类型，与群 [type] 非同一概念 */
    val tenantKind: Int = 1,
) {
    /** 本机群资料；成员列表尚未同步（membersSyncedAt 为 0）。 */
    fun toModel() = GroupInfo(
        groupId, cid, name, ownerId, notice, type, memberCount, muteAll == 1, status, updatedAt, 0L,
        avatarMemberIds, tenantKind,
    )
}
