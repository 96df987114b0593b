package im.core.model

/** 组织管理里的一名成员：成员资料、当前管理员能否管理他、他自己的管理员身份。 */
data class OrgAdminMember(
    val member: OrgAdminUser,
    val manageable: Boolean,
    val admin: OrgAdminRole,
)
