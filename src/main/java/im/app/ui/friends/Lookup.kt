/*
 * Models a user lookup as idle, loading, failed with text, or found with a user list.
 */
package im.app.ui.friends

import im.core.model.User

/** 查找的完整状态；密封类让 when 必须穷尽，漏分支编译不过。 */
sealed interface Lookup {
    data object Idle : Lookup
    data object Loading : Lookup

    /** 查找出错，text 是给用户看的提示。 */
    data class Failed(val text: String) : Lookup

    /** 查找返回的名单。 */
    data class Found(val rows: ArrayList<User>) : Lookup
}
