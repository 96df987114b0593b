package im.core.model

/** 当前用户的组织管理员身份；只有 SUB 带管辖部门 [deptIds] 与权限点 [perms]。 */
data class OrgAdminMe(
    val role: OrgAdminRole,
    val deptIds: List<Long>,
    val perms: Set<String>,
) {
    companion object {
        /** 不是管理员。 */
        val NONE = OrgAdminMe(OrgAdminRole.NONE, emptyList(), emptySet())

        /** 分级管理员可授的权限点，按展示顺序。 */
        val PERMS: List<String> = listOf("org", "announce", "drive")
    }
}
