/*
 * Drives forwarding of one or more messages, or of a bare chat record, to conversations the user
 * picks. The flow is a small state machine held in remembered Compose state. A launch effect first
 * checks whether everything is an unforwardable expired file, then opens the picker. The picked
 * targets are resolved to conversation ids and display info, and a confirm dialog is shown.
 * Confirming sends on a global coroutine, while dismissing reopens the picker with the same
 * targets. The dialog's preview is built from the message JSON, and its target avatars come from
 * the resolved conversation info.
 */
package im.app.ui.chat

import im.core.model.User
import im.app.ui.container.ConversationInfo
import im.core.model.Conversation
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import im.app.AccountSession
import im.app.FriendRepository
import im.app.media.AttachmentImage
import im.app.ui.components.AskDialog
import im.app.ui.components.Avatar
import im.app.ui.components.BusyMask
import im.app.ui.components.FileHelperAvatar
import im.app.ui.components.GroupAvatar
import im.app.ui.components.Toasts
import im.app.ui.container.ConversationPickerSheet
import im.app.ui.container.ConversationPickRequest
import im.app.ui.container.PickTarget
import im.app.ui.theme.LocalImColors
import im.core.model.ConvType
import im.core.model.GroupInfo
import im.core.model.ImLog
import im.core.model.Message
import im.core.presentation.ChatRecords
import im.core.presentation.ImageAttachment
import im.core.protocol.ChatRecordContent
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson
import im.core.sync.FileExpiredException

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lenient parser used by previewOf to read message content as a JSON object.
 */
val json = Json { ignoreUnknownKeys = true }

@Composable
fun ForwardFlow(session: AccountSession, message: Message, onDone: () -> Unit) {
    // Single-message convenience overload; it behaves exactly like forwarding a one-element list.
    ForwardFlow(session, listOf(message), onDone)
}

@Composable
fun ForwardFlow(
    session: AccountSession,
    messages: List<Message>,
    onDone: () -> Unit,
) {
    ForwardFlow(session, messages, null, onDone)
}

// 聊天记录的转发入口：没有原消息，只转发记录正文
@Composable
fun RecordForwardFlow(session: AccountSession, content: ChatRecordContent, onDone: () -> Unit) {
    ForwardFlow(session, emptyList(), content, onDone)
}

// 转发流程：先选会话，再确认发送；确认框返回时带着已选目标重新打开选择器
@OptIn(DelicateCoroutinesApi::class)
@Composable
private fun ForwardFlow(
    session: AccountSession,
    messages: List<Message>,
    record: ChatRecordContent?,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Non-null while the picker sheet is shown; the sheet is driven purely by this request object.
    var picker by remember { mutableStateOf<ConversationPickRequest?>(null) }
    // Resolved targets; non-null means the confirm dialog is on screen.
    var confirm by remember { mutableStateOf<List<ConversationInfo>?>(null) }
    // 打开目标会话期间的遮罩
    var opening by remember { mutableStateOf(false) }
    // Opens the picker preselected with targets, then awaits its result on the composition scope
    // and turns the picks into confirm targets.
    fun pick(targets: List<PickTarget>) {
        val request = ConversationPickRequest(true, 9, true, true, "发送给", targets, true)
        picker = request
        scope.launch {
            // The sheet's own callback is empty; the result arrives only through this deferred.
            val picked = request.result.await()
            picker = null
            // A null or empty result is treated as cancel and ends the whole flow.
            if (picked.isNullOrEmpty()) {
                onDone()
                return@launch
            }
            // 需要新建会话或打开文件传输助手时才显示遮罩
            opening = picked.any { it is PickTarget.User || it is PickTarget.FileHelper }
            confirm =
                try {
                    picked.mapNotNull {
                        // Users and the file helper may need a conversation opened first; existing
                        // conversations are used as is.
                        val cid =
                            when (it) {
                                is PickTarget.Conversation -> it.cid
                                is PickTarget.User -> session.openSingleChat(it.userId)
                                is PickTarget.FileHelper -> try {
                                    session.openFileHelper()
                                } catch (c: CancellationException) {
                                    throw c
                                } catch (e: Exception) {
                                    throw FileHelperOpenFailed(e)
                                }
                            }
                        // Targets whose conversation row can't be found are dropped by mapNotNull.
                        conversationInfo(session, cid)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ImLog.sink.log('W', "Forward", "open conversation failed", e)
                    Toasts.show(
                        if (e is FileHelperOpenFailed) "打不开文件传输助手，请稍后再试"
                        else FriendRepository.errorText(e),
                    )
                    // On any open failure the picker reopens with the same picks so the user can
                    // retry. Confirm is left unchanged because the launch returns before assigning
                    // it.
                    pick(picked)
                    return@launch
                } finally {
                    // Runs on success, failure and cancellation, so the mask never stays up.
                    opening = false
                }
        }
    }
    LaunchedEffect(Unit) {
        // 所有消息都是已过期且本地没有副本的文件时，直接提示，不打开选择器
        if (record == null && messages.isNotEmpty()) {
            val allBlocked = withContext(Dispatchers.IO) {
                // Blocked only if every message is a file that is marked expired and has no local
                // copy. A single forwardable message lets the flow continue.
                messages.all { m ->
                    m.type == "file" && session.client.sendQueue.expiredFiles.isExpired(m) &&
                        session.client.sendQueue.localCopyOf(
                            m.localPath,
                            runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(m.content)).url }
                                .getOrNull().orEmpty(),
                        ) == null
                }
            }
            if (allBlocked) {
                Toasts.show("文件已过期，无法转发")
                onDone()
                return@LaunchedEffect
            }
        }
        // Runs only when nothing is blocked; the first picker opens with no preselection.
        pick(emptyList())
    }
    picker?.let { ConversationPickerSheet(session, it) { } }
    // The busy mask is shown above the picker and dialog layers while targets are being opened.
    if (opening) BusyMask()
    confirm?.let { targets ->
        ForwardConfirmDialog(
            session,
            targets,
            messages,
            record,
            onDone = {
                confirm = null
                pick(targets.map { PickTarget.Conversation(it.cid) })
            },
            onConfirm = { comment ->
                confirm = null
                // 逐个目标发送，附言跟在有内容发出的目标后面
                GlobalScope.launch {
                    var expired = 0
                    // A target counts as sent when at least one send returned a non-null id.
                    val sent = targets.count { target ->
                        val ids =
                            if (record != null) {
                                listOfNotNull(session.client.sendQueue.sendChatRecord(target.cid, record))
                            } else {
                                messages.mapNotNull { message ->
                                    try {
                                        session.client.sendQueue.sendForward(target.cid, message)
                                    } catch (_: FileExpiredException) {
                                        // Counted per message per target. For example, one expired
                                        // file forwarded to 3 targets gives expired = 3.
                                        expired++
                                        null
                                    }
                                }
                            }
                        // The comment goes only to targets that actually received content, after
                        // that content.
                        if (ids.isNotEmpty() && comment.isNotEmpty()) session.client.sendQueue.sendText(target.cid, comment)
                        ids.isNotEmpty()
                    }
                    Toasts.show(
                        when {
                            // The expired notice wins over success. Two messages with one expired,
                            // sent to 2 targets, gives expired = 2 and sent = 2, yet the toast
                            // reports expiry.
                            expired > 0 -> "文件已过期，无法转发"
                            sent > 0 -> "已发送"
                            else -> "消息还没发送完，稍后再试"
                        },
                    )
                    onDone()
                }
            },
        )
    }
}

// 确认转发弹窗：目标列表、内容预览和附言输入
@Composable
fun ForwardConfirmDialog(
    session: AccountSession,
    targets: List<ConversationInfo>,
    messages: List<Message>,
    record: ChatRecordContent?,
    onDone: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val colors = LocalImColors.current
    // Group map feeds TargetAvatar; it starts empty until the first database emission.
    val groups by remember(session) { session.db.groups.observeAll().map { it.associateBy(GroupInfo::groupId) } }.collectAsStateWithLifecycle(emptyMap())
    var comment by remember { mutableStateOf("") }
    // Recomputed only when the messages or record change, not on each keystroke of the comment.
    val preview = remember(messages, record) { previewOf(messages, record) }
    // The target count appears only when there are two or more targets.
    val confirmText = if (targets.size > 1) "发送（${targets.size}）" else "发送"
    AskDialog(
        title = "发送给",
        body = null,
        confirm = confirmText,
        onConfirm = { onConfirm(comment) },
        onDismiss = onDone,
    ) {
        Column {
            targets.forEach { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TargetAvatar(t, groups)
                    Spacer(Modifier.width(8.dp))
                    Text(t.name)
                }
            }
            Box(Modifier.fillMaxWidth().background(colors.ground)) {
                ForwardPreviewCard(preview)
            }
            TextField(value = comment, onValueChange = { comment = it }, modifier = Modifier.fillMaxWidth())
        }
    }
}

// 单条消息按类型生成预览，多条只显示条数
private fun previewOf(messages: List<Message>, record: ChatRecordContent?): ForwardPreview {
    if (record != null) return recordPreview(record)
    // Any count other than one, zero included, shows only the count.
    if (messages.size != 1) return ForwardPreview.Words("[逐条转发] 共 ${messages.size} 条消息")
    val message = messages.single()
    // Unparsable or non-object content leaves obj null, so every str lookup yields an empty
    // string.
    val obj = runCatching { json.parseToJsonElement(message.content) as? JsonObject }.getOrNull()
    fun str(key: String): String =
        (obj?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
    return when (val type = message.type) {
        "text" -> ForwardPreview.Words(str("text"))
        "chat_record" -> recordPreview(ChatRecords.parse(message.content))
        "location" -> ForwardPreview.Words("[位置]" + str("name"))
        "audio" -> ForwardPreview.Words("[语音]")
        "card" -> ForwardPreview.Words("[卡片]" + str("title"))
        else ->
            if (type == "file" && !ImageAttachment.renders(type, str("mime"), str("name"))) {
                // Only files that don't render as images get a filename card. Image-like files
                // fall through to the picture branches.
                ForwardPreview.FileName(str("name").ifEmpty { "文件" }, str("mime"))
            } else if (message.localPath.isNotEmpty() && File(message.localPath).exists()) {
                // An existing local file takes priority over any remote URL.
                ForwardPreview.Picture(File(message.localPath))
            } else {
                // Images prefer thumb_url and fall back to url; other types use url only.
                val url = if (type == "image") str("thumb_url").ifEmpty { str("url") } else str("url")
                ForwardPreview.Picture(AttachmentImage(url, false))
            }
    }
}

// 聊天记录预览：标题加前两行摘要
fun recordPreview(record: ChatRecordContent): ForwardPreview.Record =
    ForwardPreview.Record("[聊天记录] ${record.title}", ChatRecords.previewLines(record, 2))

@Composable
fun TargetAvatar(t: ConversationInfo, groups: Map<Long, GroupInfo>) {
    // Type 2 is the code conversationInfo assigns to groups.
    if (t.type == 2) {
        // Found by scanning for a matching cid rather than by map key. A group not yet loaded
        // gives null to GroupAvatar.
        val g = groups.values.firstOrNull { it.cid == t.cid }
        GroupAvatar(g, 36.dp)
    } else if (t.fileHelper) FileHelperAvatar(36.dp)
    else Avatar(t.name, t.peerId, 36.dp)
}

// 会话行 → 展示信息：群查群表，单聊查用户，对端是自己即文件传输助手
internal suspend fun conversationInfo(session: AccountSession, cid: Long): ConversationInfo? {
    // A missing conversation returns null, which the picker flow drops from the target list.
    val conv = session.db.conversations.get(cid) ?: return null
    return if (conv.type == ConvType.GROUP) {
        val g = session.db.groups.get(conv.groupId)
        // A missing group row still yields a target, using the fallback name and a member count of
        // 0.
        ConversationInfo(cid, 2, g?.name ?: "群聊", "", g?.memberCount ?: 0, 0L, false)
    } else {
        val selfId = session.userId
        // A non-positive session userId never matches, so an unset id can't mark a chat as the
        // file helper.
        if (selfId > 0 && conv.type == ConvType.SINGLE && conv.peerId == selfId) {
            ConversationInfo(cid, 1, "文件传输助手", "", 1, conv.peerId, true)
        } else {
            // Checks the in-memory user map first and falls back to the org database. An unknown
            // user gets an empty name and avatar.
            val u = session.users.value[conv.peerId] ?: session.db.org.user(conv.peerId)
            ConversationInfo(cid, 1, u?.name.orEmpty(), u?.avatar.orEmpty(), 2, conv.peerId, false)
        }
    }
}
