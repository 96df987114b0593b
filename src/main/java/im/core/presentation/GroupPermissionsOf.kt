/*
 * Derives a GroupPermissions set from group info and the caller's membership: non-members and
 * dissolved groups get NONE, and everyone else gets a fixed flag set chosen by role.
 */
package im.core.presentation

import im.core.model.GroupInfo

/**
 * 推导群内操作权限，把 [GroupPermissions] 落到 (群, 自己) 上。
 */
object GroupPermissionsOf {

    /** 不在群里或群已解散时用这个——什么都不给。 */
    val NONE = GroupPermissions(false, false, false, false, false, 0, 0x300)

    /**
     * @param group    群信息
     * @param myId     自己的 userId
     * @param iAmMember 自己是否在群里
     * @param myStatus 自己在群里的状态，为 2 时按管理员算
     */
    fun of(group: GroupInfo, myId: Long, iAmMember: Boolean, myStatus: Int): GroupPermissions {
        if (!iAmMember || group.isDissolved) return NONE
        // 角色：3 群主，2 管理员，1 普通成员
        val role = when {
            // The owner check runs first, so an owner whose status is 2 still gets role 3.
            group.ownerId == myId -> 3
            myStatus == 2 -> 2
            else -> 1
        }
        return when (role) {
            3 -> GroupPermissions(true, true, true, true, true, true, false, true, true, role)
            2 -> GroupPermissions(true, true, true, true, true, false, false, false, false, role)
            else -> GroupPermissions(false, false, true, false, true, role, 0x100)
        }
    }
}
