package im.core.model

/** 管理员用户 + 归属部门 id 列表。 */
data class OrgAdminUser(
    val user: User,
    val deptIds: List<Long>,
)
