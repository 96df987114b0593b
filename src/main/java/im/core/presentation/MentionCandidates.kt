/*
 * Builds @ candidates from the members, skipping self, choosing a display name and dropping
 * repeated display names.
 */
package im.core.presentation

import im.core.model.User

/**
 * `@` 的候选名单——群（或单聊）成员里除我以外的人。
 */
object MentionCandidates {

    /** 一位可 @ 的人。[name] 是显示名：有群昵称用群昵称，否则用本名。 */
    data class Candidate(
        val userId: UserId,
        val name: String,
    )

    /**
     * 从群（或单聊）成员里推候选，按**显示名**去重。
     *
     * [groupNameOf] 只给群——单聊传空表，显示名就回退到本名。
     */
    fun candidates(
        members: List<User>,
        self: UserId,
        groupNameOf: Map<UserId, String> = emptyMap(),
    ): List<Candidate> {
        /**
         * The first member to use a display name keeps it, and later members with the same name
         * are dropped even if their userIds differ.
         */
        val seen = HashSet<String>()
        return members.mapNotNull { m ->
            if (m.userId == self) return@mapNotNull null
            val groupName = groupNameOf[m.userId].orEmpty()
            // A missing or blank group nickname, such as "  ", falls back to the real name.
            val name = if (groupName.isBlank()) m.name else groupName
            if (!seen.add(name)) return@mapNotNull null
            Candidate(m.userId, name)
        }
    }
}
