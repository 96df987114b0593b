/*
 * A user's membership in one group, holding the role, nickname, join time and mute end time.
 */
package im.core.model

data class GroupMember(
    val role: Int,
    val groupId: Long,
    val userId: Long,
    val joinedAt: Long,
    val mutedUntil: Long,
    val nickname: String
) {
    // 哈希按 groupId, userId, role, nickname, joinedAt, mutedUntil 的顺序计算
    override fun hashCode(): Int {
        // The hash uses all six properties, the same ones the generated equals compares, so equal
        // members always hash equally.
        var result = groupId.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + role.hashCode()
        result = 31 * result + nickname.hashCode()
        result = 31 * result + joinedAt.hashCode()
        result = 31 * result + mutedUntil.hashCode()
        return result
    }

    /**
     * Prints groupId and userId first, while the constructor order starts with role.
     */
    override fun toString(): String =
        "GroupMember(groupId=$groupId, userId=$userId, role=$role, nickname=$nickname, joinedAt=$joinedAt, mutedUntil=$mutedUntil)"
}
