/*
 * Waits for the conversation's first non-null snapshot; for groups with a positive id it schedules
 * a refresh and, for members, loads the member list.
 */
package im.app.ui.chat

import im.core.model.ConvType

import kotlinx.coroutines.flow.first

internal class ChatViewModelConversationLoader(
    private val model: ChatViewModel,
) {
    suspend fun run() {
        val first = model.account.db.conversations.observe(model.cid).first { it != null }!!
        if (first.type == ConvType.GROUP && first.groupId > 0L) {
            model.account.client.groups.refreshSoon(first.groupId, false)
            if (first.isMember) model.account.client.groups.loadMembers(first.groupId, 10 * 60_000L)
        }
    }
}
