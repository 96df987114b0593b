/*
 * Builds a read-only org directory from a flat department snapshot, a user list and a map from
 * userId to deptIds. All indexes are computed once, in declaration order, when the object is
 * constructed. byId comes first, because kids, counts and the path helpers look departments up in
 * it. The query methods only read these precomputed maps, so the index never reflects later
 * changes to its inputs.
 */
package im.core.presentation

import im.core.model.Department
import im.core.model.User

/**
 * 组织树 + 人员索引的只读视图。
 *
 * 由扁平 [departments] 组装成 deptId -> 子部门 / deptId -> 人数 / deptId -> 成员:
 * - 父部门不在快照中的部门挂到 0L 节点下。
 * - 计数沿部门路径向上累计, 即含子部门人数。
 */
class OrgIndex(
    departments: List<Department>,
    users: Collection<User>,
    val memberships: Map<Long, List<Long>>,
) {
    /**
     * If two departments share a deptId, associateBy keeps the last one, so the later entry wins
     * in every lookup.
     */
    val byId: Map<Long, Department> = departments.associateBy { it.deptId }

    /** parentId -> 子部门列表 (已排序)。父部门不在快照中 -> 落到 0L。 */
    val kids: Map<Long, List<Department>> = departments
        .groupBy { if (byId.containsKey(it.parentId)) it.parentId else 0L }
        .mapValues { (_, list) -> list.sortedWith(compareBy<Department>({ it.sort }, { it.deptId })) }

    /**
     * 人员集合:
     * 1. 排除机器人
     * 2. 排除不在通讯录的人: mainDeptId==0L && 无部门归属 && phone 非 11 位数字
     * 3. 按 [OrgAdmin.userOrder] 排序
     */
    val people: List<User> = users
        .filter { u ->
            if (u.isBot) return@filter false
            // A user is hidden only when all three conditions hold, so a main department or a
            // single membership keeps them even without an 11-digit phone.
            if (u.mainDeptId == 0L &&
                memberships[u.userId].orEmpty().isEmpty() &&
                !u.phone.matches(Regex("^\\d{11}$"))
            ) return@filter false
            true
        }
        .sortedWith(OrgAdmin.userOrder)

    /**
     * 部门 id -> 未停用人数。每人所属部门路径上的每个部门各计一次 (同一部门不重复计)。
     */
    val counts: Map<Long, Int> = buildMap {
        for (u in people) {
            if (u.isDisabled) continue // 已停用不计数
            // Path ids from every membership are merged into a set before counting, so shared
            // ancestors count once. For example, memberships [5, 3] where dept 5 has path 1/3/5
            // produce 1,3,5,1,3, and depts 1, 3 and 5 each gain one.
            val all = ArrayList<Long>()
            for (id in memberships[u.userId].orEmpty()) all.addAll(pathIds(id))
            for (id in all.toSet()) put(id, (get(id) ?: 0) + 1)
        }
    }

    /**
     * 部门 id -> 该部门成员 (按 memberships, 同一人可出现在多个部门)。
     */
    val membersByDept: LinkedHashMap<Long, List<User>> = buildMap<Long, MutableList<User>> {
        for (u in people) {
            // distinct lists a user once per department even if memberships repeats an id. Ids
            // missing from byId still get a bucket here.
            val ids = memberships[u.userId].orEmpty().distinct()
            for (id in ids) getOrPut(id) { mutableListOf() }.add(u)
        }
    }.mapValuesTo(LinkedHashMap()) { (_, list) ->
        list.sortedWith(compareBy<User> { it.isDisabled }.then(OrgAdmin.userOrder))
    }

    /** 指定部门人数; 该部门无人返 0。 */
    fun activeCount(deptId: Long): Int = counts[deptId] ?: 0

    /** 从根到 deptId 路径, 返名字链。 */
    fun pathName(deptId: Long): String =
        pathIds(deptId).joinToString(" / ") { byId[it]?.name.orEmpty() }

    /** 某节点子部门列表 (无则空列表)。 */
    fun children(deptId: Long): List<Department> = kids[deptId] ?: emptyList()

    /**
     * 指定部门的成员 (已排序), 来自 [membersByDept]。
     */
    fun members(deptId: Long): List<User> = membersByDept[deptId] ?: emptyList()

    /** 由部门 path 解析出的从根到该部门的 id 链, 只保留快照中存在的部门。 */
    fun pathIds(deptId: Long): List<Long> {
        val dept = byId[deptId] ?: return emptyList()
        val p = dept.path ?: return emptyList()
        // Non-numeric segments, such as the empty piece from a leading slash, are dropped instead
        // of failing the parse.
        return p.split('/').mapNotNull { it.toLongOrNull() }.filter { byId.containsKey(it) }
    }

    /**
     * 按名字 / 全拼 / 首字母 / 手机号 / imId 做小写包含匹配, 再排序; 空串返空。
     */
    fun search(query: String): List<User> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        return people
            .filter { u ->
                listOf(u.name, u.namePinyin, u.nameInitials, u.phone, u.imId).any { it.lowercase().contains(q) }
            }
            .sortedWith(compareBy<User> { it.isDisabled }.then(OrgAdmin.userOrder))
    }

    /** deptId 及其全部子孙部门 id 集合 (含自身), 用于限定到部门子树。未知 id -> 空集。 */
    fun subtree(deptId: Long): Set<Long> {
        val base = byId[deptId]?.path ?: return emptySet()
        return byId.values.filter { it.path == base || it.path.startsWith(base.trimEnd('/') + "/") }.map { it.deptId }.toSet()
    }
}
