/*
 * Pure home-screen search over the given collections. A blank query returns EMPTY. Otherwise it
 * collects matching friends and groups, sorts each list for display, and flags whether the
 * file-helper entry applies.
 */
package im.core.presentation

import im.core.model.GroupInfo
import im.core.model.User

/**
 * 首页搜索：**纯函数**——输入关键字与当前列表数据集合，输出分类后的命中集合。
 *
 * 检索范围：
 * - **联系人**：名字含原文、拼音或首字母以关键词（小写）开头、手机号相同、帐号（不分大小写）相同
 * - **群聊**：群名含该字串（不分大小写）
 * - **文件传输助手**：命中关键词时出一个固定条目
 */
object HomeSearch {

    data class Result(
        val contacts: List<User>,
        val groups: List<GroupInfo>,
        /** 是否命中文件传输助手。 */
        val fileHelper: Boolean,
    )

    val EMPTY = Result(emptyList(), emptyList(), false)

    /**
     * @param query 原始关键词(两端空白会被裁掉)
     * @param myId 自己的 ID
     * @param showFileHelper 为 false 时不匹配文件传输助手
     * @param friends 好友的 ID
     */
    fun search(
        query: String,
        users: Collection<User>,
        groups: Collection<GroupInfo>,
        myId: Long,
        showFileHelper: Boolean,
        friends: Set<Long>,
    ): Result {
        val q = query.trim()
        if (q.isEmpty()) return EMPTY
        val folded = q.lowercase()
        /**
         * The file helper is checked with the trimmed query that is not lowercased.
         */
        val fh = showFileHelper && CardUi.matchesSearch(q)
        val hitContacts = users.asSequence()
            .filter { it.userId in friends && it.userId != myId }
            .filter {
                // Name containment uses the raw query, which is case-sensitive. Pinyin and
                // initials are prefix-matched against the lowercased query, so "ZS" hits initials
                // "zs". Phone must equal the query exactly.
                it.name.contains(q) ||
                    it.namePinyin.startsWith(folded) ||
                    it.nameInitials.startsWith(folded) ||
                    (it.phone.isNotEmpty() && it.phone == q) ||
                    (it.imId.isNotEmpty() && it.imId.lowercase() == folded)
            }
            .sortedWith(compareBy({ it.namePinyin }, { it.name }))
            .toList()
        val hitGroups = groups.filter { it.name.contains(q, ignoreCase = true) }
            .sortedWith(compareBy({ it.name.length }, { it.name }))
        return Result(hitContacts, hitGroups, fh)
    }
}
