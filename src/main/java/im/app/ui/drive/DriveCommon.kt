/*
 * Provides the shared Compose pieces of the cloud drive: node rows and icons, the per-node action
 * menu with its rename, delete, share and forward follow-ups, the upload-conflict and role-pick
 * sheets, and suspend helpers that call `session.drive.api`. The menu is driven by `DriveItemMenu`
 * state: setting `target` shows the action panel, and setting `renaming`, `deleting`, `sharing` or
 * `forwarding` shows the matching sheet, which clears its own field when dismissed. Every network
 * call runs in `session.scope`, so it outlives the sheet that started it. Every call rethrows
 * cancellation and routes other failures to `driveFail`.
 */
package im.app.ui.drive

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.chat.ForwardFlow
import im.app.ui.components.ActionGridCell
import im.app.ui.components.ActionGridPanel
import im.app.ui.components.AskDialog
import im.app.ui.components.CheckCircle
import im.app.ui.components.FileTypeIcon
import im.app.ui.components.IconButton48
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.ImIcon
import im.app.ui.components.InputSheet
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.Toasts
import im.app.ui.container.OrgMemberPickRequest
import im.app.ui.container.OrgMemberPickerSheet
import im.app.ui.media.FilePreviewArgs
import im.app.ui.media.LocalFilePreview
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.jsapi.OrgMemberChoice
import im.core.model.ApiException
import im.core.model.ImLog
import im.core.model.Message
import im.core.model.MessageStatus
import im.core.model.SendStatus
import im.core.presentation.CardUi
import im.core.presentation.DriveUi
import im.core.presentation.OrgSelection
import im.core.protocol.DriveExported
import im.core.protocol.DriveNode
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch

/**
 * Defaults to null, so composables outside a provider get no navigation; `DriveItemMenuHost` then
 * renders nothing. Being a static local, a change to the provided value recomposes the whole
 * provided subtree.
 */
val LocalDriveNav = staticCompositionLocalOf<DriveNav?> { null }

/** 上传同名冲突：覆盖 / 保留两者 / 跳过，可勾选对全部冲突执行同样操作。 */
@Composable
fun ConflictSheet(ask: DriveUploader.Ask) {
    val colors = LocalImColors.current
    var applyAll by remember { mutableStateOf(false) }
    // Dismissing the sheet counts as SKIP. The lambda reads the `applyAll` state when it runs, so
    // the checkbox value at that moment is still reported. `remember(ask)` builds a fresh callback
    // for each new conflict.
    ImBottomSheet(onDismiss = remember(ask) { { ask.answer.complete(DriveUi.Conflict.SKIP to applyAll) } }) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Text(
                "网盘中已存在“${ask.name}”",
                color = colors.text,
                style = ImType.body,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            )
            // Each choice completes the same `ask.answer`, pairing the action with the current
            // checkbox value. The uploader waiting on that result decides what to do next.
            Text("覆盖", color = colors.text, style = ImType.body, modifier = Modifier.fillMaxWidth().combinedClickableCompat { ask.answer.complete(DriveUi.Conflict.VERSION to applyAll) }.padding(horizontal = 20.dp, vertical = 14.dp))
            Text("保留两者", color = colors.text, style = ImType.body, modifier = Modifier.fillMaxWidth().combinedClickableCompat { ask.answer.complete(DriveUi.Conflict.RENAME to applyAll) }.padding(horizontal = 20.dp, vertical = 14.dp))
            Text("跳过", color = colors.text, style = ImType.body, modifier = Modifier.fillMaxWidth().combinedClickableCompat { ask.answer.complete(DriveUi.Conflict.SKIP to applyAll) }.padding(horizontal = 20.dp, vertical = 14.dp))
            Row(
                Modifier.fillMaxWidth().combinedClickableCompat { applyAll = !applyAll }.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Ticking the row only flips local state; nothing is sent until one of the three
                // actions above is tapped.
                CheckCircle(applyAll, true)
                Text(
                    "对全部冲突执行同样操作",
                    color = colors.text3,
                    style = ImType.meta,
                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                )
            }
        }
    }
}

/** 节点动作面板：标题为节点名，副标题为“文件夹”或文件大小。 */
@Composable
fun DriveActionPanel(
        node: DriveNode,
        onDismiss: () -> Unit,
        cells: List<ActionGridCell>,
) {
    // The subtitle is the formatted byte size for files and a fixed label for folders. The icon
    // slot reuses `NodeIcon`, so the panel matches the list row.
    ActionGridPanel(
            node.name,
            if (node.isFolder) "文件夹" else CardUi.format(node.size),
            onDismiss,
            cells,
    ) { NodeIcon(node) }
}

/**
 * 节点菜单宿主：动作面板 → 重命名 / 删除确认 → 分享 / 转发。
 * 自取 [LocalDriveNav] 与 [LocalFilePreview]；未提供导航时不显示。
 */
@Composable
fun DriveItemMenuHost(
    session: AccountSession,
    menu: DriveItemMenu,
    /** 为 false 时不提供分享、重命名、移动、删除。 */
    editable: Boolean,
    onChanged: () -> Unit,
) {
    // Without navigation the host returns before anything is drawn, including any pending rename,
    // delete, share or forward sheet.
    val nav = LocalDriveNav.current ?: return
    val previewCtx = LocalFilePreview.current
    val node = menu.target
    val scope = session.scope
    if (node != null) {
        val isFolder = node.isFolder
        val isMine = node.createdBy == session.userId
        // A parent id of 0 marks a node in the top layer. Such nodes never get share, edit, copy
        // or ACL actions.
        val atRoot = node.parentId == 0L
        val personal = session.personalIdentity.value
        val role = node.role
        // 改名/移动/删除：需可编辑、非根层，且为管理角色或创建者本人的编辑角色
        val canEdit = editable && !atRoot && (role >= 4 || role == 3 && isMine)
        // The list order is the display order in the grid. Each action is added only when its
        // role, ownership and location conditions hold.
        val items = buildList {
            add(DriveUi.Action.OPEN)
            if (!isFolder && role >= 2) add(DriveUi.Action.SEND)
            if (!isFolder && role >= 2) add(DriveUi.Action.DOWNLOAD)
            // Sharing needs the highest threshold used here (role at least 5) and is hidden under
            // the personal identity.
            if (!personal && editable && !atRoot && role >= 5) add(DriveUi.Action.SHARE)
            if (canEdit) add(DriveUi.Action.RENAME)
            if (canEdit) add(DriveUi.Action.MOVE)
            if (!atRoot && role >= 2) add(DriveUi.Action.COPY)
            if (!isFolder) add(DriveUi.Action.VERSIONS)
            if (!personal && !atRoot) add(DriveUi.Action.ACL)
            add(DriveUi.Action.CHANGES)
            if (canEdit) add(DriveUi.Action.DELETE)
        }
        // Clearing `target` is what closes the panel. The follow-up sheets below are driven by
        // their own fields.
        val dismiss = remember { { menu.target = null } }
        DriveActionPanel(node, dismiss, items.map { a ->
            val label = when (a) {
                DriveUi.Action.OPEN -> "打开"
                DriveUi.Action.SEND -> "发送给朋友"
                DriveUi.Action.DOWNLOAD -> "下载"
                DriveUi.Action.SHARE -> "分享"
                DriveUi.Action.RENAME -> "重命名"
                DriveUi.Action.MOVE -> "移动到"
                DriveUi.Action.COPY -> "复制到"
                DriveUi.Action.VERSIONS -> "历史版本"
                DriveUi.Action.ACL -> "权限"
                DriveUi.Action.CHANGES -> "动态"
                DriveUi.Action.DELETE -> "删除"
            }
            val icon = when (a) {
                DriveUi.Action.OPEN -> if (node.isFolder) R.drawable.ic_folder_open else R.drawable.ic_visibility
                DriveUi.Action.SEND -> R.drawable.ic_forward
                DriveUi.Action.DOWNLOAD -> R.drawable.ic_download
                DriveUi.Action.SHARE -> R.drawable.ic_share
                DriveUi.Action.RENAME -> R.drawable.ic_edit
                DriveUi.Action.MOVE -> R.drawable.ic_drive_file_move
                DriveUi.Action.COPY -> R.drawable.ic_content_copy
                DriveUi.Action.VERSIONS -> R.drawable.ic_history
                DriveUi.Action.ACL -> R.drawable.ic_lock
                DriveUi.Action.CHANGES -> R.drawable.ic_schedule
                DriveUi.Action.DELETE -> R.drawable.ic_delete
            }
            // Keys include every captured value, so the click lambda is rebuilt whenever the node,
            // navigation, preview context, scope or session changes. The last argument marks only
            // DELETE as destructive.
            ActionGridCell(
                    icon,
                    label,
                    remember(a, node, nav, previewCtx, scope, session) {
                        { actionClick(a, node, nav, previewCtx, scope, menu, session) }
                    },
                    a == DriveUi.Action.DELETE,
            )
        })
    }
    // The sheet stays shown while `menu.renaming` is non-null. `validate` blocks confirming a
    // blank name or the unchanged name.
    menu.renaming?.let { f ->
        InputSheet(
                title = "重命名", initial = f.name,
                onDismiss = remember { { menu.renaming = null } },
                onConfirm = remember(f, scope, session) { { name: String ->
                    scope.launch {
                        try {
                            // The rename runs in the session scope. `onChanged` is called only
                            // after the API call returns, so the caller refreshes with the new
                            // name.
                            session.drive.api.rename(f.nodeId, name, newReqId())
                            onChanged()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            driveFail(e, "rename")
                        }
                    }
                } },
                canConfirm = remember(f) { { curName: String ->
                    curName.isNotBlank() && curName != f.name
                } },
        )
    }
    menu.deleting?.let { f ->
        AskDialog(
                title = "删除「${f.name}」？", body = "删除后可在回收站保留 30 天",
                confirm = "删除",
                onConfirm = remember(scope, session, f) { {
                    // The dialog is closed before the request starts, so the request runs with no
                    // visible progress. A failure surfaces only through `driveFail`'s toast.
                    menu.deleting = null
                    scope.launch {
                        try {
                            // Deletes as a one-element batch. `onChanged` fires only on success.
                            session.drive.api.delete(listOf(f.nodeId))
                            onChanged()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            driveFail(e, "delete")
                        }
                    }
                } },
                onDismiss = remember { { menu.deleting = null } },
                danger = true,
        )
    }
    // Each flow gets a callback that clears its own field, which ends that flow.
    menu.sharing?.let { f ->
        DriveShareFlow(session, f, remember { { menu.sharing = null } })
    }
    menu.forwarding?.let { f ->
        ForwardFlow(session, f, remember { { menu.forwarding = null } })
    }
}

/**
 * 面板里点了一项动作：打开、发送、下载直接执行；分享、重命名、删除交给菜单的表单；
 * 移动、复制、历史版本、权限、动态转到对应页面。
 */
private fun actionClick(
    a: DriveUi.Action,
    node: DriveNode,
    nav: DriveNav,
    open: ((FilePreviewArgs) -> Unit)?,
    scope: CoroutineScope,
    menu: DriveItemMenu,
    session: AccountSession,
) {
    when (a) {
        DriveUi.Action.OPEN -> if (node.isFolder) nav.openFolder(node) else if (open != null) openDriveFile(open, node)
        DriveUi.Action.SEND -> scope.launch { exportForForwarding(session, node, menu) }
        DriveUi.Action.DOWNLOAD -> scope.launch { enqueueAndNotify(session, node) }
        DriveUi.Action.SHARE -> menu.sharing = node
        DriveUi.Action.RENAME -> menu.renaming = node
        DriveUi.Action.MOVE -> nav.pickFolder("move", listOf(node.nodeId), "", "")
        DriveUi.Action.COPY -> nav.pickFolder("copy", listOf(node.nodeId), "", "")
        DriveUi.Action.VERSIONS -> nav.openVersions(node.nodeId)
        DriveUi.Action.ACL -> nav.openAcl(node.nodeId)
        DriveUi.Action.CHANGES -> nav.openChanges(node.nodeId)
        DriveUi.Action.DELETE -> menu.deleting = node
    }
}

/**
 * 一行：左插槽（勾选）→ 节点图标 → 名称+元信息（单行截断）→ 右插槽（三点菜单）。
 * 选择态下禁用的行不响应点击。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DriveNodeRow(
    node: DriveNode,
    meta: String,
    selected: Boolean? = null,
    enabled: Boolean = true,
    onMore: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val colors = LocalImColors.current
    // Example: `enabled` false with `selected` null still accepts clicks and only greys the name.
    // `enabled` false with `selected` non-null ignores them.
    Column(
        Modifier.fillMaxWidth().combinedClickable(
            enabled = enabled || selected == null,
            onLongClick = onLongClick,
            onClick = onClick,
        )
    ) {
        // The end padding shrinks to 4.dp when the more button is present, so the button sits
        // close to the edge.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(
                start = PAGE_GUTTER,
                top = 8.dp,
                end = if (onMore != null) 4.dp else PAGE_GUTTER,
                bottom = 8.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null `selected` means the list is not in selection mode, so no check circle or
            // spacer is drawn.
            if (selected != null) {
                CheckCircle(selected, enabled)
                Spacer(Modifier.width(12.dp))
            }
            NodeIcon(node)
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text(node.name, color = if (enabled) colors.text else colors.text4, style = ImType.body,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An empty meta string drops the second line entirely rather than leaving a blank
                // gap.
                if (meta.isNotEmpty()) {
                    Text(meta, modifier = Modifier.padding(top = 2.dp), color = colors.text3, style = ImType.meta,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            if (onMore != null) {
                IconButton48(
                    R.drawable.ic_more_vert, colors.text4, 20.dp, onClick = onMore,
                )
            }
        }
        // A 1.dp divider is drawn under every row, including the last one.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
    }
}

/** 分享两步：先选成员（排除自己），再选权限。 */
@OptIn(ExperimentalCoroutinesApi::class)
@Composable
fun DriveShareFlow(session: AccountSession, node: DriveNode, onDone: () -> Unit) {
    var selection by remember { mutableStateOf<OrgSelection?>(null) }
    // The request is remembered without keys, so one picker instance and its `result` survive
    // recompositions for the whole flow.
    val sharePicker = remember {
        OrgMemberPickRequest(
                OrgMemberChoice.Options("分享给", true, 100, true, 20, emptyList(), emptyList(), setOf(session.userId), 0L),
        )
    }
    val picked = selection
    if (picked == null) {
        // Closing the picker moves to the role step only if the picker produced a result.
        // Cancelling it ends the flow through `onDone`.
        val onClose = remember(sharePicker, onDone) {
            {
                val result = sharePicker.result.takeIf { it.isCompleted }?.getCompleted()
                if (result != null) selection = result else onDone()
            }
        }
        OrgMemberPickerSheet(session, sharePicker, emptyList(), false, { sharePicker.result.complete(it) }, onClose)
    } else {
        // Step two. The lambda reads `selection` when the role is picked, so it always sees the
        // members chosen in step one.
        val onPickRole = remember(session, node, onDone) {
            { role: Int, sendCard: Boolean ->
                val chosen = selection ?: OrgSelection()
                // `onDone` runs before the request, so the sheet closes at once. The share
                // continues in `session.scope` regardless.
                onDone()
                session.scope.launch {
                    try {
                        // Each share call gets a fresh request id from `newReqId`. Cards are sent
                        // only after the share itself has succeeded.
                        runDriveShare(session, node, chosen, sendCard, {}, role)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        driveFail(e, "share")
                    }
                }
                Unit
            }
        }
        // The role sheet opens with role 2 preselected and the send-card switch shown.
        RolePickSheet("分享权限", 2, true, onDismiss = onDone, onPick = onPickRole)
    }
}

/** 节点行图标：目录 = `fillQuiet` 圆角方块 + 60% 大小的 `text2` 文件夹；文件 = 类型图标。 */
@Composable
fun NodeIcon(node: DriveNode) {
    if (node.isFolder) {
        // Example: the 40.dp box holds a 24.dp folder glyph (40 × 0.6). Files use a 40.dp type
        // icon, so both kinds line up in rows.
        val box = 40.dp
        Box(
                Modifier.size(box).clip(RoundedCornerShape(6.dp)).background(LocalImColors.current.fillQuiet),
                contentAlignment = Alignment.Center,
        ) {
            ImIcon(R.drawable.ic_folder_fill, LocalImColors.current.text2, box * 0.6f)
        }
    } else {
        FileTypeIcon(node.mime, node.name, 40.dp)
    }
}

/** 权限单选；[showSendCard] 时另有“同时发送分享卡片”开关（默认开）。 */
@Composable
fun RolePickSheet(
    title: String,
    defaultRole: Int,
    showSendCard: Boolean = false,
    disabledRoles: List<Int> = emptyList(),
    onDismiss: () -> Unit,
    onPick: (Int, Boolean) -> Unit,
) {
    val colors = LocalImColors.current
    // Both states are remembered without keys, so a later change to `defaultRole` does not reset a
    // choice already shown.
    var picked by remember { mutableStateOf(defaultRole) }
    var sendCard by remember { mutableStateOf(true) }
    ImBottomSheet(onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Text(title, color = colors.text, style = ImType.body, modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
            // Roles are listed in `DriveUi.ROLES` order. Any role in `disabledRoles` is left out
            // of the list.
            for (role in DriveUi.ROLES) {
                if (role in disabledRoles) continue
                Row(
                    Modifier.fillMaxWidth().combinedClickableCompat { picked = role }.padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CheckCircle(picked == role, true)
                    Text(DriveUi.roleName(role), color = colors.text, style = ImType.body, modifier = Modifier.padding(start = 12.dp))
                }
            }
            if (showSendCard) {
                Row(
                    Modifier.fillMaxWidth().combinedClickableCompat { sendCard = !sendCard }.padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CheckCircle(sendCard, true)
                    Text("同时发送分享卡片", color = colors.text3, style = ImType.meta, modifier = Modifier.padding(start = 12.dp))
                }
            }
            // Confirm passes the current role and switch value to `onPick`. The sheet does not
            // close itself; the caller does that.
            Text("确定", color = colors.text, style = ImType.body, modifier = Modifier.fillMaxWidth().combinedClickableCompat { onPick(picked, sendCard) }.padding(horizontal = 20.dp, vertical = 14.dp))
        }
    }
}

/**
 * Wraps the experimental `combinedClickable` with only a click handler, so callers in this file
 * need no opt-in of their own.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun Modifier.combinedClickableCompat(onClick: () -> Unit): Modifier = combinedClickable(onClick = onClick)

/**
 * 给每个被分享人的单聊发分享卡片（每批至多 9 个会话），返回失败数：
 * 打开单聊失败计 1，整批发送失败计整批数量，否则计返回结果中未成功的条数。
 */
internal suspend fun sendShareCards(session: AccountSession, nodeId: Long, userIds: List<Long>): Int {
    var failed = 0
    val chatIds = ArrayList<Long>()
    // Duplicate user ids are dropped first. Chats are then opened one at a time, and each user
    // whose chat cannot be opened adds 1 to the failure count.
    for (userId in userIds.distinct()) {
        val chatId = try {
            session.openSingleChat(userId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "Drive", "open single chat for share card failed", e)
            failed++
            null
        }
        if (chatId != null) chatIds.add(chatId)
    }
    // Example: 20 users, one chat fails to open, giving 19 chats in chunks of 9, 9 and 1. If the
    // second chunk throws, `failed` becomes 1 + 9 = 10, plus any entries not ok in the other
    // results.
    for (chunk in chatIds.distinct().chunked(9)) {
        val before = failed
        // `before` keeps the count from earlier chunks, so each branch adds only this chunk's
        // failures.
        failed = try {
            val res = session.drive.api.shareCard(nodeId, chunk, newReqId())
            before + res.results.count { !it.ok }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ImLog.sink.log('W', "Drive", "share card failed", e)
            before + chunk.size
        }
    }
    return failed
}

/** 云盘动作失败提示：接口错误按错误码映射文案，其余记日志并提示网络不可用。 */
fun driveFail(e: Exception, tag: String) {
    if (e is ApiException) {
        // Mapped API errors are shown and not logged. A missing "scope" string is passed as empty.
        Toasts.show(DriveUi.errorHint(e.code, e.strings["scope"] as? String ?: ""))
        return
    }
    // Every non-API failure is logged with its tag and shown as the same generic network message.
    ImLog.sink.log('W', "Drive", "$tag failed", e)
    Toasts.show("网络不可用，请稍后再试")
}

/** 下载到缓存目录 drive-download/<nodeId>-<时间戳>/<文件名>。 */
suspend fun enqueueDownload(session: AccountSession, node: DriveNode) {
    val dir = File(session.drive.context.cacheDir, "drive-download")
    dir.mkdirs()
    // The timestamped subfolder keeps repeated downloads of the same node from overwriting each
    // other. Only the parent `drive-download` directory is created here.
    val folder = File(dir, "${node.nodeId}-${System.currentTimeMillis()}")
    val target = File(folder, node.name)
    // Rejects names whose canonical path leaves the subfolder. For example, "../x" resolves its
    // parent to `drive-download` itself, so `require` throws IllegalArgumentException before
    // anything is queued.
    require(target.canonicalFile.parentFile == folder.canonicalFile) { "invalid file name" }
    session.drive.transfers.enqueueDownload(node.nodeId, node.name, node.size, target)
}

/** 把云盘文件导出为可直接发到聊天的文件消息；被拒的文件只提示。 */
suspend fun exportForChat(session: AccountSession, nodeIds: List<Long>): List<Message> {
    val api = session.drive.api
    // Sends all node ids in one request. Denied nodes come back in `denied` and produce no
    // message.
    val exported = api.http.post("/drive/export", api.ids(nodeIds), DriveExported.serializer(), true)
    // A "too_large" denial takes precedence and shows only the size toast. Otherwise the toast
    // reports how many files were denied.
    if (exported.denied.any { it.reason == "too_large" }) {
        Toasts.show("超过 100 MB 的文件不能发到聊天，请用分享")
    } else if (exported.denied.isNotEmpty()) {
        Toasts.show("有 ${exported.denied.size} 个文件不能发送")
    }
    val now = System.currentTimeMillis()
    // Messages are built locally and already marked as SENT. All of them share one timestamp, and
    // the `clientMsgId` pairs each node id with that timestamp.
    return exported.items.map { item ->
        Message(
            cid = 0L,
            clientMsgId = "drive-${item.nodeId}-$now",
            senderId = session.userId,
            type = "file",
            content = ProtocolJson.encodeToString(
                FileContent.serializer(),
                FileContent(item.fileUrl, item.name, item.size, item.mime),
            ),
            status = MessageStatus.NORMAL,
            sendStatus = SendStatus.SENT,
            createdAt = now,
        )
    }
}

/**
 * Produces a random UUID string. `DriveShareFlow` and `sendShareCards` call it for every request.
 */
fun newReqId(): String = UUID.randomUUID().toString()

/** 打开聊天里的云盘卡片；同一节点在 [busy] 中时忽略重复点击。 */
fun openDriveCard(
    account: AccountSession,
    nav: DriveNav?,
    openFile: (FilePreviewArgs) -> Unit,
    nodeId: Long,
    busy: MutableSet<Long>,
    launch: (suspend () -> Unit) -> Unit,
) {
    if (nav != null && account.drive.enabled.value) {
        // `busy` acts as an in-flight guard: `add` returns false while the same node is still
        // loading, so a second tap is dropped.
        if (!busy.add(nodeId)) return
        launch {
            try {
                val node = account.drive.api.node(nodeId).node
                // The node is fetched fresh, so folder or file handling follows the node's current
                // type rather than the card's.
                if (node.isFolder) nav.openFolder(node) else openDriveFile(openFile, node)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                driveFail(e, "open card")
            } finally {
                // Removed in `finally`, so the node can be opened again after success, failure or
                // cancellation.
                busy.remove(nodeId)
            }
        }
        return
    }
    // Reached when navigation is absent or the drive is not enabled.
    Toasts.show("企业未开通云盘")
}

/** 以文件预览打开云盘节点；角色不低于 2 时允许下载。 */
fun openDriveFile(open: (FilePreviewArgs) -> Unit, node: DriveNode) {
    // The content carries only name, size and mime, with no URL. The preview receives the node id
    // separately in `driveNodeId`.
    val content = ProtocolJson.encodeToString(
        FileContent.serializer(),
        FileContent(name = node.name, size = node.size, mime = node.mime),
    )
    open(
        FilePreviewArgs(
            cid = 0L,
            msgSeq = 0L,
            senderId = 0L,
            ts = node.updatedAt,
            content = content,
            driveNode = node.nodeId,
            driveDownload = node.role >= 2,
        )
    )
}

/** 用户 id → 显示名，随用户表更新。 */
@Composable
fun rememberNames(session: AccountSession): (Long) -> String {
    val users = session.users.collectAsStateWithLifecycle()
    val map = users.value
    // Keyed on the map, so a new lambda is returned each time the user table changes and readers
    // recompose. Unknown ids fall back to the numeric id as text.
    return remember(map) { { id: Long -> users.value[id]?.name ?: id.toString() } }
}
