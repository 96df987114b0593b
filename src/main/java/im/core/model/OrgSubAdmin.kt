/*
 * Request to make one user a sub-admin over the given department ids with the given permission
 * codes, compared by all three fields.
 */
package im.core.model

/**
 * 副管理员设定 BO：用户、管辖部门与权限。
 */
data class OrgSubAdmin(
    val userId: Long,
    /** 管辖部门 id */
    val deptIds: List<Long>,
    /** 权限 code 列表 */
    val perms: List<String>,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrgSubAdmin) return false
        return userId == other.userId &&
            deptIds == other.deptIds &&
            perms == other.perms
    }

    override fun hashCode(): Int {
        // Starts from the Long hash of userId, which mixes its upper and lower 32 bits.
        var r = userId.hashCode()
        r = 31 * r + deptIds.hashCode()
        r = 31 * r + perms.hashCode()
        return r
    }
}
