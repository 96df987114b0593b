package im.core.presentation

import im.core.model.User

/** 组织架构里人员的排列。 */
object OrgAdmin {
    /** 按名字拼音，再按 id。 */
    val userOrder: Comparator<User> = compareBy<User>({ it.namePinyin.lowercase() }, { it.userId })
}
