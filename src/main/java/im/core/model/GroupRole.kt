package im.core.model

/** 群成员角色码（[GroupMember.role]）：1 普通成员。 */
object GroupRole {
    const val MEMBER = 1
}
