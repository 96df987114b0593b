/*
 * Builds the contact-list index: it sorts friends into an external directory and into letter
 * sections, and maps a touch on the index strip to a letter. The two filters split every friend
 * into exactly one of the two lists. A user with a known tenant different from the current one is
 * external unless identity hiding is on and that user is a personal identity. Missing users, bots,
 * unknown tenants and same-tenant users go to the sections.
 */
package im.core.presentation

import im.core.model.Friend
import im.core.model.User
import java.util.Locale

/** 通讯录索引规则。 */
object FriendIndex {
    /** 索引条字母：A-Z，最后为 #。 */
    val LETTERS: List<Char> = ('A'..'Z') + '#'

    /**
     * Only ASCII letters count, so accented or CJK characters fall back to pinyin or '#'.
     */
    fun isAsciiLetter(c: Char) = c in 'A'..'Z' || c in 'a'..'z'

    /** Jump letter for a touch position along the index strip. */
    fun letterAt(position: Float, extent: Float): Char {
        val count = LETTERS.size
        if (extent <= 0f) return LETTERS.first()
        // With 27 letters, position 50 of extent 270 gives 5 ('F'). Position 270 gives 27, which
        // is clamped to 26 ('#').
        return LETTERS[(position / extent * count).toInt().coerceIn(0, count - 1)]
    }

    data class Entry(val friend: Friend, val user: User?, val title: String, val subtitle: String, val letter: Char)
    data class Section(val letter: Char, val entries: List<Entry>)

    /**
     * 跨企业联系人目录：属于其他企业的非机器人联系人。
     * 备注优先作标题，副标题为原名与企业后缀。
     */
    fun externals(
        friends: Collection<Friend>, users: Map<Long, User>,
        currentTenantId: Long, hidePersonalIdentity: Boolean,
    ): List<Entry> {
        fun External(friend: Friend): Boolean {
            val user = users[friend.userId] ?: return false
            // A tenant id of 0 on either side means the tenant is unknown, so that friend stays in
            // the sections.
            if (user.isBot || currentTenantId == 0L || user.tenantId == 0L || user.tenantId == currentTenantId) return false
            return !hidePersonalIdentity || !user.isPersonalIdentity
        }
        return friends.filter(::External).map { friend ->
            val user = users[friend.userId]
            val orig = user?.name ?: "用户${friend.userId}"
            val title = friend.remark?.takeIf { it.isNotBlank() } ?: orig
            // Subtitle joins the original name, shown only when a remark replaced it, with the
            // organisation suffix. Empty parts are dropped so no stray space appears.
            val subtitle = listOf(if (title == orig) "" else orig, OrgTree.suffix(user, currentTenantId)).filter(String::isNotEmpty).joinToString(" ")
            Entry(friend, user, title, subtitle, '#')
        }.sortedWith(compareBy({ it.subtitle }, { it.title }))
    }

    /** 备注优先首字母索引；A-Z 优先备注，#（数字/中文/符号、pinyin 空）列表最后。 */
    fun sections(
        friends: Collection<Friend>, users: Map<Long, User>,
        currentTenantId: Long, hidePersonalIdentity: Boolean,
    ): List<Section> {
        fun internal(friend: Friend): Boolean {
            val user = users[friend.userId]
            if (user == null || user.isBot) return true
            if (user.tenantId == 0L || currentTenantId == 0L) return true  // 租户未知时保守处理
            if (user.tenantId == currentTenantId) return true  // 同租户 = 企业内部
            // 外部企业成员：仅当开启隐藏个人身份且其为个人身份时归入通讯录
            return hidePersonalIdentity && (user?.isPersonalIdentity == true)
        }
        return friends.filter(::internal).map { friend ->
            val user = users[friend.userId]
            val orig = user?.name ?: "用户${friend.userId}"
            val remark = friend.remark
            val title = remark?.takeIf { it.isNotBlank() } ?: orig
            val original = if (title == orig) "" else orig
            // A remark starting with an ASCII letter wins. For example, "  bob" gives 'B', while a
            // remark of "老王" falls back to the name initials or pinyin.
            val first = remark?.trim()?.firstOrNull()?.takeIf(::isAsciiLetter)
                ?: (user?.nameInitials?.firstOrNull() ?: user?.namePinyin?.firstOrNull())
            val letter = first?.takeIf(::isAsciiLetter)?.uppercaseChar() ?: '#'
            Entry(friend, user, title, original, letter)
        }.groupBy { it.letter }
            .entries.map { (letter, values) ->
                Section(letter, values.sortedWith(compareBy({ sortKey(it) }, { it.title })))
            }.sortedWith(compareBy({ it.letter == '#' }, { it.letter }))
    }

    fun sortKey(entry: Entry): String {
        val remark = entry.friend.remark.orEmpty().trim()
        // Remarks starting with a letter sort by their lowercase text, and others by pinyin (empty
        // when absent). Ties break on title.
        return if (remark.firstOrNull()?.let(::isAsciiLetter) == true) {
            remark.lowercase(Locale.ROOT)
        } else entry.user?.namePinyin.orEmpty()
    }
}
