/*
 * Value type for one admin grant: a role together with the department ids and permission codes it
 * covers.
 */
package im.core.model

/**
 * 管理员单元：角色 [role]、管辖部门 id 列表 [deptIds] 与权限 [perms]。
 */
data class OrgAdminSet(
    val role: OrgAdminRole,
    val deptIds: List<Long>,
    val perms: List<String>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrgAdminSet) return false
        return role == other.role && deptIds == other.deptIds && perms == other.perms
    }

    /**
     * Same 31-multiplier fold as the other models; list order counts, so deptIds [1, 2] and [2, 1]
     * hash differently.
     */
    override fun hashCode(): Int =
        (role.hashCode() * 31 + deptIds.hashCode()) * 31 + perms.hashCode()
}
