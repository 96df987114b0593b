package im.core.model

/** 组织架构里的一个部门；[path] 是从根到本部门的 id 路径，子树判断按前缀。 */
data class Department(
    val deptId: Long,
    val parentId: Long,
    val name: String,
    val path: String,
    val sort: Int,
    val userCount: Int,
)
