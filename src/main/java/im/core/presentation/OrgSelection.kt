package im.core.presentation

import im.core.model.Department
import im.core.model.User

/** 选人确认结果：选中的人 [users] 和选中的部门 [depts]。 */
data class OrgSelection(
    val users: List<User> = emptyList(),
    val depts: List<Department> = emptyList(),
)
