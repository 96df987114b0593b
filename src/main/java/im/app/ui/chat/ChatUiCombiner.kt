/*
 * Combines the conversation, message window with read states, user directory, group info and extra
 * data into one ChatUi snapshot. invoke derives the title, the external flag, the displayed
 * message list built by OrgTree.build, and the input state, then packs them into ChatUi. Group
 * info is used only when its id matches the conversation's group id, so group data for another
 * chat is dropped. A single chat whose peer is the user is treated as the file helper, which skips
 * the bot, friend and external checks.
 */
package im.app.ui.chat

import im.core.model.MessageGap
import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.GroupInfo
import im.core.presentation.AddFriendAction
import im.core.presentation.ChatInput
import im.core.presentation.FriendRelation
import im.core.presentation.GroupQr
import im.core.presentation.OrgTree

internal class ChatUiCombiner(private val model: ChatViewModel) {
    operator fun invoke(conv: Conversation?, windowRaw: Pair<ChatViewModel.Window, List<MessageGap>>, dir: ChatViewModel.Directory, groupRaw: GroupInfo?, ext: Extra): ChatUi {
        val (window, readStates) = windowRaw
        val members = ext.members
        val friends = ext.friends
        val selfTenant = ext.selfTenant
        val messages = window.messages
        val limit = window.limit
        val ur = dir.users
        val group = if (conv?.type == ConvType.GROUP && groupRaw?.groupId == conv.groupId) groupRaw else null
        val selfId = model.selfId
        // The selfId > 0 check keeps an unknown self id of 0 from matching a peer id of 0.
        val fileHelper = conv != null && selfId > 0 && conv.type == ConvType.SINGLE && conv.peerId == selfId
        val names = dir.names
        val isBot = conv?.type == ConvType.SINGLE && !fileHelper && (ur[conv.peerId]?.isBot == true)
        // A non-blank friend remark takes precedence over the directory name.
        val title = when {
            // The member count is appended only when positive, so a count of 5 gives "Dev (5)" and
            // a count of 0 gives just "Dev". Missing group info falls back to a fixed label.
            conv == null -> ""; conv.type == ConvType.GROUP -> group?.let { info -> val c = info.memberCount; if (c > 0) "${info.name} ($c)" else info.name } ?: "群聊"; fileHelper -> "文件传输助手"
            else -> OrgTree.label(friends?.get(conv.peerId)?.remark?.takeIf { it.isNotBlank() } ?: names[conv.peerId] ?: "用户${conv.peerId}", ur[conv.peerId], selfTenant) }
        val selfIsPersonal = ur[selfId]?.isPersonalIdentity == true
        val isExternalGroup = conv != null && !fileHelper && when {
            conv.type == ConvType.GROUP -> {
                val userIds = members.map { it.userId }
                // A group whose tenantKind is 3, or one with no loaded members, is never marked
                // external.
                if (group?.tenantKind == 3 || userIds.isEmpty()) false else {
                    // The group is external as soon as one member passes none of these tests:
                    // unknown user, bot, tenant 0 on either side, same tenant as self, or both
                    // sides personal identities.
                    !userIds.all { memberId -> val t = ur[memberId]; if (t == null || t.isBot || t.tenantId == 0L || selfTenant == 0L || t.tenantId == selfTenant) true else selfIsPersonal && t.isPersonalIdentity == true }
                }
            }
            else -> { val p = ur[conv.peerId]; if (p == null || p.isBot || p.tenantId == 0L || selfTenant == 0L || p.tenantId == selfTenant) false else !(selfIsPersonal && p.isPersonalIdentity) }
        }
        val isGroup = conv?.type == ConvType.GROUP
        val nowMs = System.currentTimeMillis()
        // A window holding fewer messages than its limit has reached the start of history.
        val displayed = OrgTree.build(messages, model.selfId, isGroup, nowMs, model.time, readStates, messages.size < limit)
        // With limit 50, 30 messages give false and 50 messages give true, because more history
        // may lie above.
        val topEntry = !(messages.size < limit)
        val input: ChatInput = if (conv == null) ChatInput.Enabled else {
            val peerId = conv.peerId
            // When friends is null the peer counts as a friend, so input is not blocked.
            val isFriend = fileHelper || friends == null || peerId in friends || ur[peerId]?.isBot == true
            val peerIsBot = !fileHelper && ur[peerId]?.isBot == true
            val relation = GroupQr.relation(model.selfId, ur[peerId], conv.peerId, friends ?: emptyMap(), ext.requests, emptySet())
            val action = when (relation) { is FriendRelation.Incoming -> AddFriendAction.Accept(relation.requestId); FriendRelation.Outgoing -> AddFriendAction.Sent.INSTANCE; else -> AddFriendAction.Request.INSTANCE }
            val member = members.find { it.userId == selfId }
            // Mute deadlines are compared against server-adjusted time.
            val serverNow = model.account.clockOffsetMs + ext.now
            // Order sets precedence. Bot single chats are disabled before the friend check, a
            // dissolved group before membership, and a personal mute before mute-all.
            when {
                conv.type != ConvType.GROUP && peerIsBot -> ChatInput.Disabled("")
                conv.type != ConvType.GROUP -> if (!isFriend) ChatInput.NotFriend(action) else ChatInput.Enabled
                group != null && group.isDissolved -> ChatInput.Disabled("该群聊已解散")
                !conv.isMember -> ChatInput.Disabled("你已不在该群聊中")
                member != null && member.mutedUntil > serverNow -> {
                    val r = model.time.until(member.mutedUntil, model.account.clockOffsetMs + ext.now)
                    // An empty remaining-time string gives the shorter message.
                    ChatInput.Disabled(if (r.isEmpty()) "你已被禁言" else "你已被禁言，$r 后可以发言") }
                group != null && group.muteAll && (member?.role ?: 1) < 2 && !(member != null && group.ownerId == member.userId) -> ChatInput.Disabled("全员禁言中，只有群主和管理员可以发言")
                else -> ChatInput.Enabled
            }
        }
        // Forwarding needs a known, non-bot, non-disabled single-chat peer who is a friend, or
        // friends not yet loaded.
        val forwardable = !fileHelper && conv?.type == ConvType.SINGLE && ur[conv.peerId]?.let { !it.isBot && !it.isDisabled } == true && (friends == null || conv.peerId in friends)
        // Null for groups, the file helper and bots, so only real peers supply workStatus.
        val peer = conv?.takeIf { it.type == ConvType.SINGLE && !fileHelper }?.let { c -> ur[c.peerId]?.takeIf { !it.isBot } }
        return ChatUi(conv, group, title, displayed, topEntry, names, members, input, forwardable, isExternalGroup, selfTenant, dir.bots, isBot, peer?.workStatus, fileHelper)
    }
}
