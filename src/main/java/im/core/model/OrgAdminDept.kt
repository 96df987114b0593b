package im.core.model

/** 组织管理里的一个部门及其负责人 id。 */
data class OrgAdminDept(
    val dept: Department,
    val leaderIds: List<Long>,
)
