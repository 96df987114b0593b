package im.core.presentation

/** 成员表单。 */
data class MemberForm(
    val name: String = "",
    val phone: String = "",
    val deptIds: List<Long> = emptyList(),
    val mainDeptId: Long = 0L,
    val password: String = "",
)
