/*
 * Defines the picker's row kinds; each one exposes a display name and a key that puts a kind
 * prefix in front of the id.
 */
package im.app.ui.container

import im.core.model.GroupInfo
import im.core.model.User

/** One row of the picker — a contact, a group chat, or the file helper. */
sealed interface PickItem {
    val key: String
    val name: String
    data class Person(val user: User, val subtitle: String) : PickItem {
        /**
         * User 42 yields u:42 while group 42 yields g:42, so equal ids stay distinct.
         */
        override val key: String get() = "u:${user.userId}"
        override val name: String get() = user.name
    }
    data class Group(val cid: Long, override val name: String, val memberCount: Int,
                     val group: GroupInfo?) : PickItem {
        override val key: String get() = "g:${cid}"
    }
    data class FileHelper(val cid: Long) : PickItem {
        /**
         * The key is fixed and does not include cid.
         */
        override val key: String get() = "fh"
        override val name: String get() = "文件传输助手"
    }
}
