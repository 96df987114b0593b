/*
 * Holds one group's cached info as flat fields and converts it to the GroupInfo model.
 */
package im.data.room

import im.core.model.GroupInfo

/** 群信息缓存。 */
data class GroupInfoEntity(
    val groupId: Long,
    val cid: Long,
    val name: String,
    val ownerId: Long,
    val notice: String,
    val type: Int,
    val memberCount: Int,
    val muteAll: Int,
    val status: Int,
    val membersSyncedAt: Long,
    /** 逗号分隔的 memberId 列表。 */
    val avatarMemberIds: String,
    val tenantKind: Int,
    val updatedAt: Long,
) {
    /**
     * Only a stored muteAll of exactly 1 becomes true. Avatar ids are split on commas and
     * unparsable pieces are dropped, so "12, 34,,x" gives [12, 34] and an empty string gives an
     * empty list.
     */
    fun toModel(): GroupInfo = GroupInfo(
        groupId = groupId, cid = cid, name = name, ownerId = ownerId,
        notice = notice, type = type, memberCount = memberCount,
        muteAll = muteAll == 1, status = status,
        membersSyncedAt = membersSyncedAt,
        avatarMemberIds = avatarMemberIds.split(',')
            .mapNotNull { it.trim().toLongOrNull() },
        tenantKind = tenantKind,
        updatedAt = updatedAt,
    )

    companion object {
        /** The row for [g]: muteAll as 1 or 0, avatarMemberIds joined by commas. */
        fun fromModel(g: GroupInfo) = GroupInfoEntity(
            g.groupId, g.cid, g.name, g.ownerId, g.notice, g.type, g.memberCount, if (g.muteAll) 1 else 0,
            g.status, g.membersSyncedAt, g.avatarMemberIds.joinToString(","), g.tenantKind, g.updatedAt,
        )
    }
}
