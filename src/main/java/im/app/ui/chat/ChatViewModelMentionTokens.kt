/*
 * Asks the groups client to load members of the given group.
 */
package im.app.ui.chat

/** 为 @ 提及预拉群成员（缓存有效期 10 分钟）。 */
internal suspend fun ChatViewModel.mentionTokens(gid: Long) {
    account.client.groups.loadMembers(gid, maxAgeMs = 600_000)
}
