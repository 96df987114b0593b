/*
 * Turns the stored conversations, users, friends and groups into the ready-to-draw rows of the
 * conversation list. The four flows are combined into one Snapshot, and mapLatest rebuilds the
 * list from it, cancelling a rebuild still running when newer data arrives. Each rebuild reads the
 * latest message of every conversation from the database to build its summary, picks a title
 * (group name, file helper or person label), and sorts pinned rows first, then by latest activity.
 */
package im.app.ui.conversations

import im.app.AccountSession
import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.GroupInfo
import im.core.presentation.NameResolver
import im.core.presentation.OrgTree
import im.core.presentation.SummaryFormatter
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest

/** One conversation of the list: its title, its last message line and what kind of peer it has. */
data class ConversationRow(
    val conv: Conversation,
    val title: String,
    val summary: String,
    val group: GroupInfo?,
    val isBot: Boolean,
    val fileHelper: Boolean,
) {
    /** Pinned conversations first, then the latest activity (message or draft) first. */
    val lastActivity: Long get() = maxOf(conv.lastMsgTs, conv.draftTs, conv.updatedAt)
}

/**
 * The rows of the conversation list, rebuilt whenever the conversations, users, friends or groups
 * change; deleted conversations and those the user left are not listed.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun conversationRowsFlow(session: AccountSession): Flow<List<ConversationRow>> =
    combine(
        session.db.conversations.observeAll(),
        session.users,
        session.friendMap,
        session.db.groups.observeAll(),
    ) { convs, users, friends, groups -> Snapshot(convs, users, friends, groups.associateBy { it.groupId }) }
        .mapLatest { s ->
            val selfId = session.userId
            // A non-blank friend remark wins, then the user's name, then an empty string.
            val names = NameResolver { id -> s.friends[id]?.remark?.takeIf { it.isNotBlank() } ?: s.users[id]?.name ?: "" }
            s.convs
                .filter { !it.isDeleted && !it.leftLocally }
                .map { conv ->
                    val isGroup = conv.type == ConvType.GROUP
                    // The file helper is a single chat with oneself; the `selfId > 0L` check keeps
                    // an unset id of 0 from matching a peer id of 0.
                    val fileHelper = conv.type == ConvType.SINGLE && selfId > 0L && conv.peerId == selfId
                    // Null for single chats and for groups whose record is not loaded, which then
                    // fall back to the generic title.
                    val group = if (isGroup) s.groups[conv.groupId] else null
                    val title = when {
                        isGroup -> group?.name ?: "群聊"
                        fileHelper -> "文件传输助手"
                        else -> OrgTree.label(names.name(conv.peerId), s.users[conv.peerId], session.selfTenantId.value)
                    }
                    // One database read per conversation on every rebuild.
                    val last = session.db.messages.latest(conv.cid, 1).lastOrNull()
                    val summary = when {
                        // A non-empty draft replaces the last-message line.
                        conv.draft.isNotEmpty() -> "[草稿] " + conv.draft
                        last != null -> SummaryFormatter.messageSummary(last, isGroup, selfId, names)
                        else -> ""
                    }
                    // A row counts as a bot only for a single chat whose peer is a bot user.
                    ConversationRow(conv, title, summary, group, s.users[conv.peerId]?.isBot == true && !isGroup, fileHelper)
                }
                .sortedWith(compareByDescending<ConversationRow> { it.conv.isTop }.thenByDescending { it.lastActivity })
        }

/**
 * One combined emission of the four flows, with groups already keyed by groupId for lookup.
 */
private class Snapshot(
    val convs: List<Conversation>,
    val users: Map<Long, im.core.model.User>,
    val friends: Map<Long, im.core.model.Friend>,
    val groups: Map<Long, GroupInfo>,
)
