/*
 * Turns the current admin identity into client-side permission checks for the org-management UI.
 * byId and roots are fixed at construction, while canManageOrg and isMain read me on every access.
 * inScope and showManagePerson both return false first whenever canManageOrg is false.
 */
package im.core.presentation

import im.core.model.Department
import im.core.model.OrgAdminMe
import im.core.model.OrgAdminRole
import im.core.model.User

/**
 * 组织管理权限域, 由 [OrgAdminMe] 折算:
 *
 * - 主管理员 (me.role==MAIN): inScope = 未归属 0L 或 byId 中的任意部门。
 * - 子管理员 (me.role==SUB 且 perms 含 org): inScope = 部门在 me.deptIds 某个根的子树内
 *   (含根本身)。
 * - 无权 (普通成员): canManageOrg=false, inScope 全 false。
 *
 * 只做客户端侧的展示与校权边界。
 */
class OrgManageScope(
    val me: OrgAdminMe,
    departments: Collection<Department>,
) {
    val byId: Map<Long, Department> = departments.associateBy { it.deptId }

    /**
     * 能否打开组织管理 UI。主管理员恒 true; 子管理员需 perms 含 org 权限点。
     */
    val canManageOrg: Boolean
        get() =
            isMain || (me.role == OrgAdminRole.SUB && me.perms.contains("org"))

    /**
     * 子管理员的管理根部门列表 (me.deptIds 去重后在 byId 中存在的部门)。
     * 非 SUB 时为空。
     */
    val roots: List<Department> =
        if (me.role == OrgAdminRole.SUB) me.deptIds.distinct().mapNotNull { byId[it] } else emptyList()

    val isMain: Boolean get() = me.role == OrgAdminRole.MAIN

    /**
     * [deptId] 是否在当前管理员的管理范围内 ([canManageOrg]=false 时恒 false)。
     * 主管理员: deptId==0L 或在 byId 中。子管理员: 在某个管理根子树内 (含根);
     * 未知 deptId / 无根 -> false。
     */
    fun inScope(deptId: Long): Boolean {
        if (!canManageOrg) return false
        if (isMain) return deptId == 0L || byId.containsKey(deptId)
        val dept = byId[deptId] ?: return false
        val path = dept.path ?: return false
        // A SUB admin whose deptIds match no department in the snapshot has no roots, so nothing
        // is in scope for them.
        if (roots.isEmpty()) return false
        return roots.any { isUnderPath(path, it.path) }
    }

    /** [path] 等于 [rootPath], 或在前缀之后紧接的是层级分隔符 (不是同一段数字的延续)。 */
    private fun isUnderPath(path: String, rootPath: String): Boolean =
        path.startsWith(rootPath) &&
            (path.length == rootPath.length ||
                rootPath.lastOrNull()?.isDigit() != true ||
                !path[rootPath.length].isDigit())

    /**
     * 列表项是否显示"管理"菜单: 不管理自己 / 机器人 / 停用人员 / 个人身份, 且双方租户都已知时
     * 不管理其他租户的人; 需 [canManageOrg] 为 true。
     */
    fun showManagePerson(user: User, currentUserId: Long, currentTenantId: Long): Boolean {
        if (!canManageOrg) return false
        if (user.userId == currentUserId) return false
        if (user.isBot) return false
        if (user.isDisabled) return false
        if (user.isPersonalIdentity) return false
        // A tenantId of 0 on either side counts as unknown and does not block. A user in tenant 7
        // seen from tenant 9 returns false, while a user in tenant 0 seen from tenant 9 continues.
        if (user.tenantId != 0L && currentTenantId != 0L && user.tenantId != currentTenantId) return false
        return true
    }

    /** NONE: 无任何能力 (canManageOrg=false)。 */
    companion object {
        /**
         * Built with no departments, so byId and roots are empty and no non-zero deptId is ever in
         * scope.
         */
        val NONE: OrgManageScope = OrgManageScope(OrgAdminMe.NONE, emptyList())
    }
}
