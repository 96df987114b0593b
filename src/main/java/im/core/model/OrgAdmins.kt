/*
 * Value type holding the main admin ids and the sub-admin entries, equal only when both lists
 * match element by element in order.
 */
package im.core.model

/**
 * 管理员列表：主管理员 id 列表 [mainIds] 与副管理员 [subs]。
 */
data class OrgAdmins(
    /** 主管理员用户 id 列表 */
    val mainIds: List<Long>,
    val subs: List<OrgSubAdmin>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrgAdmins) return false
        return mainIds == other.mainIds && subs == other.subs
    }

    /**
     * The hash follows the current contents of subs.
     */
    override fun hashCode(): Int {
        var result = mainIds.hashCode()
        result = 31 * result + subs.hashCode()
        return result
    }
}
