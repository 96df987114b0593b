/*
 * Partial member edit whose fields are all nullable but have no defaults, so every caller must
 * pass each one, null included.
 */
package im.core.model

/**
 * 成员局部编辑 BO。
 */
data class OrgMemberPatch(
    val name: String?,
    val phone: String?,
    val mainDeptId: Long?,
    val deptIds: List<Long>?,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrgMemberPatch) return false
        return name == other.name &&
            phone == other.phone &&
            mainDeptId == other.mainDeptId &&
            deptIds == other.deptIds
    }

    override fun hashCode(): Int {
        // Each null field adds 0, and the Int arithmetic wraps on overflow without raising an
        // error.
        var r = name?.hashCode() ?: 0
        r = 31 * r + (phone?.hashCode() ?: 0)
        r = 31 * r + (mainDeptId?.hashCode() ?: 0)
        r = 31 * r + (deptIds?.hashCode() ?: 0)
        return r
    }
}
