package im.data.room

/** 群成员缓存。 */
data class GroupMemberEntity(
    val groupId: Long,
    val userId: Long,
    val role: Int,
    val nickname: String,
    val joinedAt: Long,
    val mutedUntil: Long,
)
