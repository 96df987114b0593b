package im.core.presentation

/** 组织架构页管理菜单的动作；处理方按声明次序分支。 */
enum class OrgManageAction { ADD_MEMBER, NEW_TOP_DEPT, NEW_SUB_DEPT, DEPT_SETTINGS, LEFT_MEMBERS, INVITES, ADMINS }
