/*
 * Builds a group-chat name resolver that prefers a member's non-blank group nickname and otherwise
 * defers to the given fallback resolver.
 */
package im.core.presentation

import im.core.model.GroupMember

/**
 * 群聊里，消息发送者该显示什么名（最佳名）。
 *
 * **有群昵称用群昵称，没群昵称回落本地昵称**。
 */
object GroupDisplayName {

    /**
     * 据群成员生成解析器。
     *
     * @param fallback 本地名解析，兜底；没有任何成员设了群昵称时直接返回它
     */
    fun resolver(members: List<GroupMember>, fallback: NameResolver): NameResolver {
        // Blank nicknames are dropped, and with a duplicate userId associate keeps the last one.
        val byId = members
            .filter { it.nickname.isNotBlank() }
            .associate { it.userId to it.nickname }
        if (byId.isEmpty()) return fallback
        return NameResolver { id -> byId[id] ?: fallback.name(id) }
    }
}
