/*
 * Partial department edit in which every field defaults to null, so a caller sets only the fields
 * it passes.
 */
package im.core.model

/** 部门局部编辑 BO。 */
data class OrgDeptPatch(
    val name: String? = null,
    val parentId: Long? = null,
    /** 部门负责人 id 列表 */
    val leaderIds: List<Long>? = null,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrgDeptPatch) return false
        return name == other.name && parentId == other.parentId && leaderIds == other.leaderIds
    }

    override fun hashCode(): Int {
        // Each null field adds 0, so an all-null patch hashes to 0.
        var r = name?.hashCode() ?: 0
        r = 31 * r + (parentId?.hashCode() ?: 0)
        r = 31 * r + (leaderIds?.hashCode() ?: 0)
        return r
    }
}
