/*
 * Immutable record of one join invitation: the invitee's phone and name, a main department id and
 * a department id list, the inviter's name, a status code, and expiry and creation times. Equality
 * compares all nine fields, and hashCode folds the same fields in declaration order.
 */
package im.core.model

/**
 * 加入邀请记录。
 */
data class OrgJoinInvite(
    val inviteId: Long,
    val phone: String,
    val name: String,
    val mainDeptId: Long,
    val deptIds: List<Long>,
    val inviterName: String,
    val status: Int,
    val expireAt: Long,
    val createdAt: Long,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrgJoinInvite) return false
        return inviteId == other.inviteId && phone == other.phone && name == other.name &&
            mainDeptId == other.mainDeptId && deptIds == other.deptIds &&
            inviterName == other.inviterName && status == other.status && expireAt == other.expireAt &&
            createdAt == other.createdAt
    }

    override fun hashCode(): Int {
        var result = inviteId.hashCode()
        result = 31 * result + phone.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + mainDeptId.hashCode()
        result = 31 * result + deptIds.hashCode()
        result = 31 * result + inviterName.hashCode()
        // status is an Int, so it is added as it is; the Long fields go through hashCode, which
        // mixes their upper and lower 32 bits.
        result = 31 * result + status
        result = 31 * result + expireAt.hashCode()
        result = 31 * result + createdAt.hashCode()
        return result
    }
}
