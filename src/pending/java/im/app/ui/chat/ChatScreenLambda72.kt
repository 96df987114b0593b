/*
 * Holds two zero-argument actions, and classId picks which one runs: case 0 merges the selected
 * chat messages into a chat record, and case 1 opens a parent-department picker. Each secondary
 * constructor packs its own dependencies into the same generic fields, so invoke must cast each
 * field back to the type that constructor stored. Case 0 first builds a MergePlan and then turns
 * it into a MergedForward. Any notice goes to model.notice. A successful record goes to
 * recordState, and only then does selection mode end.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.app.ui.orgadmin.AdminRunner
import im.app.ui.orgadmin.OrgAdminScreensLambda37
import im.app.ui.theme.Im
import im.core.model.Department
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.User
import im.core.presentation.ChatRecords
import im.core.presentation.ConversationOrder
import im.core.presentation.MergePlan
import im.core.presentation.OrgManageScope
import im.core.protocol.ChatRecordContent
import im.core.protocol.ChatRecordItem
import im.core.protocol.ChatRecordSource
import im.core.protocol.ChatRecordUser
import im.core.protocol.ProtocolJson
import kotlinx.serialization.json.JsonObject

/**
 * The unchecked casts are needed because both cases share fields typed as Any? and
 * MutableState<Any?>.
 */
@Suppress("UNCHECKED_CAST")
internal class ChatScreenLambda72(
    private val classId: Int,
    val id: Long,
    val model: Any?,
    val uiState: MutableState<Any?>,
    val state: MutableState<Any?>,
    val usersState: Any?,
    val recordState: Any?,
    val exitState: Any?,
) : () -> Any? {
    // merges the selected messages into a chat record
    constructor(
        id: Long,
        model: ChatViewModel,
        uiState: MutableState<*>,
        state: MutableState<*>,
        usersState: MutableState<*>,
        recordState: MutableState<*>,
        exitState: MutableState<*>
    ) : this(0, id, model, uiState as MutableState<Any?>, state as MutableState<Any?>, usersState, recordState, exitState)

    // opens the parent department picker
    constructor(
        scope: OrgManageScope,
        id: Long,
        department: Department,
        runner: AdminRunner,
        session: AccountSession,
        uiState: MutableState<*>,
        state: MutableState<*>
    ) : this(1, id, scope, uiState as MutableState<Any?>, state as MutableState<Any?>, department, runner, session)
    /**
     * Both branches work only through side effects on states or the model, and the method always
     * returns Unit.
     */
    override fun invoke(): Any? {
        val unit = Unit
        when (classId) {
            0 -> {
    val model = this.model as ChatViewModel
    val messages = chatScreenSelectedMessages(uiState, state)
    val isGroup = (uiState.value as ChatUi).isGroup
    // With no conversation, peerId falls back to 0L, which can never match the self check below
    // because that check requires selfId > 0.
    val peerId = (uiState.value as ChatUi).conv?.peerId ?: 0L
    val users = (usersState as MutableState<*>).value as Map<Long, User>
    val planned = run {
        // only sent, normal, mergeable messages, each sequence once
        val candidates = messages
            .filter { it.msgSeq > 0 && it.status == MessageStatus.NORMAL && it.type in ChatRecords.MERGEABLE_TYPES }
            .distinctBy { it.msgSeq }
            .sortedWith(ConversationOrder(8))
        // An empty list means every selected message failed the filter, for example when only
        // failed or unsent messages were picked.
        if (candidates.isEmpty()) {
            return@run MergePlan.Refuse("选中的消息不能转发")
        }
        // Only chat_record messages add nesting depth and others count 0; maxOfOrNull cannot be
        // null here because candidates is non-empty.
        val depth = candidates.maxOfOrNull { msg ->
            if (msg.type == "chat_record") ChatRecords.depth(Im.parse(msg.content)) else 0
        } ?: 0
        // A candidate record of depth 2 gives 3 and is allowed; depth 3 gives 4 and the whole
        // merge is refused.
        if (depth + 1 > 3) {
            return@run MergePlan.Refuse("聊天记录嵌套太多层，不能再合并")
        }
        // Skipped counts both filtered and duplicate messages: for 5 selected with 1 unsent and 2
        // sharing a sequence, 3 remain and skipped is 2.
        MergePlan.Go(
            messages = candidates,
            skipped = messages.size - candidates.size
        )
    }
    val outcome = when (planned) {
        is MergePlan.Refuse -> MergedForward(planned.text, null)
        is MergePlan.Go -> {
            val plan = planned
            // The notice is only set when at least one message was dropped; otherwise it stays
            // null.
            val notice = plan.skipped
                .takeIf { it > 0 }
                ?.let { count ->
                    "$count 条消息不能转发，已跳过"
                }
            val senderIds = plan.messages.map(Message::senderId).distinct()
            val selfId = model.selfId
            val selfName = users[selfId]?.name.orEmpty().ifBlank { "我" }
            // A one-to-one chat whose peer is the user themself gets the file-transfer title, a
            // group gets the group title, and other chats join the two names with fallbacks for
            // blanks.
            val title = if (!isGroup && selfId > 0L && peerId == selfId) {
                "文件传输助手的聊天记录"
            } else {
                val peerName = users[peerId]?.name.orEmpty()
                if (isGroup) "群聊的聊天记录" else "${selfName}和${peerName.ifBlank { "对方" }}的聊天记录"
            }
            // There is one entry per distinct sender, in first-seen order; unknown users get an
            // empty name and avatar.
            val recordUsers = senderIds.map { userId ->
                val user = users[userId]
                ChatRecordUser(userId, user?.name.orEmpty(), user?.avatar.orEmpty())
            }
            val items = plan.messages.map { msg ->
                val body = runCatching { ProtocolJson.parseToJsonElement(msg.content) as? JsonObject }.getOrNull()
                // mentions and nested merge/copy markers are not carried into the record
                val cleaned = when {
                    body == null -> JsonObject(emptyMap())
                    msg.type == "text" -> JsonObject(body - "mentions")
                    msg.type == "chat_record" && ("merge" in body || "copy" in body) ->
                        JsonObject(body - "merge" - "copy")
                    else -> body
                }
                ChatRecordItem(msg.senderId, msg.displayTime, msg.type, cleaned)
            }
            // The source keeps the conversation id and the sequences in merge order.
            val source = ChatRecordSource.Merge(id, plan.messages.map(Message::msgSeq))
            MergedForward(notice, ChatRecordContent(title, recordUsers, items, source))
        }
    }
    // This runs for both outcomes, so a refusal text and a skip count both reach the user.
    outcome.notice?.let { model.notice.value = it }
    val record = outcome.record
    // On a refusal the record is null, so selection mode stays open and the user can adjust the
    // choice.
    if (record != null) {
        (recordState as MutableState<Any?>).value = record
        chatScreenExitSelect(exitState as MutableState<Any?>, state)
    }
}

            else -> {
    // These fields follow the second constructor's order: usersState holds the department,
    // recordState the runner, and exitState the session.
    val department = usersState as Department
    val session = exitState as AccountSession
    val runner = recordState as AdminRunner
    // The picker starts from the department's parentId, and its result replaces state.value.
    state.value = Im.parentPick(
        model as OrgManageScope,
        id,
        department.parentId,
        OrgAdminScreensLambda37(runner, session, id, uiState, 0)
    )
}
        }
        return unit
    }
}
