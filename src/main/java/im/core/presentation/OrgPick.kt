/*
 * Works out the scope, the fallback mode and the starting department for a department-tree picker,
 * all fixed at construction. Inside the initializers, `start` still means the constructor
 * argument, so scope and flat use the raw value, not the adjusted property. crumbs, deptLabel and
 * selectable all check department ids against scope. memberships maps a userId to the department
 * ids that user belongs to.
 */
package im.core.presentation

import im.core.model.Department
import im.core.model.User

/** 选人导航：按部门树逐层浏览，限定在起步部门的子树内。 */
class OrgPick(
    val index: OrgIndex,
    val memberships: Map<Long, List<Long>>,
    val selfTenantId: Long,
    start: Long,
) {
    /** 有效视图的部门：未指定起步时是整棵部门树（空 = 还没同步部门树），否则是起步部门的子树。 */
    val scope: Set<Long> = if (start == 0L) index.byId.keys else index.subtree(start)
    /** 没同步出部门树 → 回退成整司平铺。 */
    val flat: Boolean = index.byId.isEmpty() && start == 0L
    /** 实际起步：未指定且顶层只有 1 个部门（公司本身）→ 钻进它；否则起步在顶层。 */
    val start: Long = if (start != 0L) start
        else index.children(0).singleOrNull()?.deptId ?: 0L

    /** 面包屑：从起步部门到 leaf；leaf 不在范围内时只有起步一段。 */
    fun crumbs(leaf: Long): List<Long> {
        val s = start
        // A leaf outside the scope collapses the trail to just the start.
        if (leaf != 0L && leaf !in scope) return listOf(s)
        val p = if (leaf == 0L) emptyList() else index.pathIds(leaf)
        // Here the start is the top level, so the trail opens with 0: when pathIds(7) is [1,3,7],
        // the result is [0,1,3,7].
        if (s == 0L) return listOf(0L) + p
        val i = p.indexOf(s)
        // With start 3 and path [1,3,7] the result is [3,7]; when start is not on the path, the
        // trail is only the start.
        return if (i < 0) listOf(s) else p.drop(i)
    }

    data class DeptEntry(val dept: Department, val count: Int, val enterable: Boolean)

    /** 某层的列表：子部门在前、本部门直属人在后。 */
    data class Level(val depts: ArrayList<DeptEntry>, val members: List<User>)

    /** 按主部门路径显示；没有时回退到第一个在范围内的挂载部门。 */
    fun deptLabel(u: User): String {
        val mainPath = index.pathName(u.mainDeptId)
        if (mainPath.isNotEmpty()) return mainPath
        /**
         * The fallback follows the order of the memberships list and takes the first department in
         * scope.
         */
        val fallback = memberships[u.userId].orEmpty().firstOrNull { it in scope }
        return fallback?.let(index::pathName).orEmpty()
    }

    /** 可选性：停用和机器人排除；外企业的人排除；无部门树时全可选；否则挂载部门与范围有交集才可选。 */
    fun selectable(u: User): Boolean {
        if (u.isDisabled || u.isBot) return false
        // 别的企业的人不可选；tenantId 或 selfTenantId 为 0 时放行。
        val isExternal = u.tenantId != 0L && selfTenantId != 0L && u.tenantId != selfTenantId
        if (isExternal) return false
        // In flat mode there is no tree, so every remaining user is selectable.
        return flat || memberships[u.userId].orEmpty().any { it in scope }
    }
}
