/*
 * Input for creating a member: name, phone, a main department id, the full department id list, and
 * an optional password.
 */
package im.core.model

/** 新增成员 BO。 */
data class OrgNewMember(
    val name: String,
    val phone: String,
    /** 主部门 id */
    val mainDeptId: Long,
    /** 所属部门 id 列表 */
    val deptIds: List<Long>,
    val password: String?,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrgNewMember) return false
        // Requests with the same department ids in a different order are not equal, since List
        // equality is ordered.
        return name == other.name &&
            phone == other.phone &&
            mainDeptId == other.mainDeptId &&
            deptIds == other.deptIds &&
            password == other.password
    }

    override fun hashCode(): Int {
        var r = name.hashCode()
        r = 31 * r + phone.hashCode()
        r = 31 * r + mainDeptId.hashCode()
        r = 31 * r + deptIds.hashCode()
        // password is the only nullable field; when it is null it adds 0 to the hash.
        r = 31 * r + (password?.hashCode() ?: 0)
        return r
    }
}
