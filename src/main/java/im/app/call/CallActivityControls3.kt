/*
 * Draws one of eighteen small Compose blocks, chosen by classId, for incoming calls, calendar
 * editing, chat input and history, drive, appearance, profile, notification settings, file
 * download, camera capture, meeting details, meeting shortcuts, admin limits and a web view back
 * button; any other classId draws the app grid. The three untyped constructor slots calls, ui and
 * actions are cast inside each branch to that branch's types, so a caller must pass matching
 * objects or the cast throws during composition. invoke forwards the argument, Composer and
 * changed flags to content. Branches change state only by writing MutableState values or calling
 * the callbacks they were given.
 */
package im.app.call

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.calendar.CalendarEditViewModel
import im.app.ui.chat.CITE_GAP
import im.app.ui.chat.ChatViewModel
import im.app.ui.chat.CiteBadge
import im.app.ui.chat.HistoryRetryPill
import im.app.ui.components.IconButton48
import im.app.ui.components.ImIcon
import im.app.ui.components.MenuRow
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.RowDivider
import im.app.ui.components.SwitchRow
import im.app.ui.drive.DriveNav
import im.app.ui.drive.EntryRow
import im.app.ui.login.LoginScreenLambda1
import im.app.ui.me.MessagesIdentityAvatar
import im.app.ui.me.shown
import im.app.ui.meeting.BigButton
import im.app.ui.media.CameraCapture
import im.app.ui.media.DownloadProgress
import im.app.ui.media.Fetch
import im.app.ui.media.FilePreviewArgs
import im.app.ui.media.MediaPickRequest
import im.app.ui.media.StatusText
import im.app.ui.media.TextAction
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.app.ui.workbench.AppGrid
import im.core.model.OrgAdminMember
import im.core.model.OrgAdminRole
import im.core.model.User
import im.core.presentation.Appearance
import im.core.presentation.CalendarDraft
import im.core.presentation.CalendarTime
import im.core.presentation.CardUi
import im.core.presentation.DriveUi
import im.core.presentation.FilePreviews
import im.core.presentation.GroupQr
import im.core.presentation.LocateRetry
import im.core.presentation.MdSpan
import im.core.presentation.OrgManageScope
import im.core.presentation.Workbench
import im.core.protocol.DriveNode
import im.core.protocol.FileContent
import im.core.protocol.ServerMeeting
import java.time.LocalDate

/** Composable content blocks for several screens; [classId] selects the block. */
class CallActivityControls3(
    private val calls: Any?,
    private val ui: Any?,
    private val actions: Any?,
    private val classId: Int,
) : (Any?, Any?, Any?) -> Unit {

    // Called with (receiver or argument, composer, changed flags), the compiled shape of [content].
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        (content as (Any?, Composer, Int) -> Unit)(p1, p2 as Composer, (p3 as Number).toInt())
    }

    /**
     * Reads its slots again on every recomposition; p1 is used only by branches that take a slot
     * argument, such as the text field's inner content in branch 2.
     */
    @Suppress("UNCHECKED_CAST")
    private val content: @Composable (Any?) -> Unit = { p1 ->
        when (classId) {
            // Incoming call buttons: reject ends the call through CallManager.hangup, and accept
            // goes through CallActions.accept.
            0 -> {
                val manager = calls as CallManager
                val call = ui as CallManager.Ui
                val answer = actions as CallActions
                val c = LocalImColors.current
                RoundButton(
                    R.drawable.ic_call_end, "拒绝", c.danger, Color.White,
                ) { manager.hangup(null) }
                // The accept icon follows call.video, so a video call shows a camera and a voice
                // call shows a handset.
                RoundButton(
                    if (call.video) R.drawable.ic_videocam else R.drawable.ic_call,
                    "接听", Color.White, c.ink,
                ) { answer.accept() }
            }
            // Calendar draft fields; every switch writes a modified copy of the draft back to
            // vm.draft and never changes the draft in place.
            1 -> {
                val draft = calls as CalendarDraft
                val vm = ui as CalendarEditViewModel
                val picker = actions as MutableState<Boolean?>
                SwitchRow("全天", draft.allDay, true) { vm.draft = draft.copy(allDay = it) }
                // The meeting switch is hidden while the event is all-day.
                if (!draft.allDay) SwitchRow("视频会议", draft.meeting, true) { vm.draft = draft.copy(meeting = it) }
                // now is read once so the start and end labels are formatted against the same
                // instant.
                val now = System.currentTimeMillis()
                val allDay = draft.allDay
                MenuRow(null, "开始", CalendarTime.fieldText(draft.startAt, now, allDay), true) {
                    // picker records which endpoint the picker edits: true for start, false for
                    // end.
                    picker.value = true
                }
                val endText = if (allDay) {
                    // endAt is treated as exclusive, so the label uses the instant just before it;
                    // an all-day event from Monday 00:00 to Tuesday 00:00 shows Monday as its last
                    // day. maxOf stops the label from falling before the start date.
                    val lastDay = maxOf(CalendarTime.dateOf(draft.startAt), CalendarTime.dateOf(draft.endAt - 1)) as LocalDate
                    CalendarTime.dateLabel(lastDay, now)
                } else CalendarTime.fieldText(draft.endAt, now, false)
                MenuRow(null, "结束", endText, false) { picker.value = false }
            }
            2 -> {
                // Decoration for a message text field: the placeholder is drawn first and the
                // inner field after it, so the field sits on top.
                val inner = p1 as @Composable () -> Unit
                val value = calls as TextFieldValue
                val colors = ui as ImColors
                val style = actions as TextStyle
                // The minimum height keeps the box from collapsing when the field is empty.
                Box(Modifier.heightIn(min = 22.dp), contentAlignment = Alignment.CenterStart) {
                    // The placeholder appears only while the typed text is empty.
                    if (value.text.isEmpty()) Text("发消息…", color = colors.text5, maxLines = 1, style = style)
                    inner()
                }
            }
            3 -> {
                // The history retry pill: a locate that failed on the network is retried by
                // bumping the retry count; otherwise the older page is loaded again.
                val retry = calls as LocateRetry
                val retryCount = ui as MutableState<Int>
                val vm = actions as ChatViewModel
                HistoryRetryPill(
                    onRetry = {
                        val pending = retry.pending
                        retry.pending = false
                        if (pending) retryCount.value += 1 else vm.loadOlder()
                    },
                )
            }
            4 -> {
                // CITE_GAP is turned into dp with the current density before it is used as start
                // padding.
                val pad = with(LocalDensity.current) { CITE_GAP.toDp() }
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(start = pad)
                        .clearAndSetSemantics { },
                ) {
                    // The badge is selected when the ui span equals the actions span; if actions
                    // is null it never matches.
                    CiteBadge(calls as String, (ui as MdSpan) == (actions as MdSpan?), Modifier.fillMaxSize())
                }
            }
            5 -> {
                val exit = actions as MutableState<Boolean>
                // Back is intercepted only while exit is false: the first back press sets exit,
                // which disables the handler, so the next press gets the default behaviour.
                BackHandler(!exit.value) { exit.value = true }
                (calls as @Composable (() -> Unit) -> Unit)(ui as () -> Unit)
            }
            6 -> {
                val graph = (calls as ImApplication).graph
                val menuShow = actions as MutableState<Boolean>
                // Tapping the account avatar opens the menu by setting menuShow.
                MessagesIdentityAvatar(graph, ui as AccountSession) { menuShow.value = true }
            }
            7 -> {
                val home = ui as DriveUi.Home
                val c = calls as ImColors
                // 8dp soft bands separate the drive home sections.
                Box(Modifier.fillMaxWidth().height(8.dp).background(c.surfaceSoft))
                // The knowledge base row and its separator appear only when home.kb is not null.
                home.kb?.let { kb ->
                    val nav = actions as DriveNav
                    EntryRow(R.drawable.ic_menu_book, "企业知识库", null) {
                        nav.openFolder(DriveNode(nodeId = kb.rootId, spaceId = kb.spaceId, kind = 1, name = DriveUi.spaceName(kb.kind, kb.name), role = kb.role))
                    }
                    Box(Modifier.fillMaxWidth().height(8.dp).background(c.surfaceSoft))
                }
                Text(
                    "团队空间",
                    modifier = Modifier.padding(start = PAGE_GUTTER, top = 12.dp, bottom = 6.dp),
                    color = c.text3,
                    style = ImType.fieldLabel,
                )
            }
            8 -> {
                val c = ui as ImColors
                val ctx = calls as Context
                // One row per appearance mode; a tap applies the mode through the login screen's
                // appearance action (LoginScreenLambda1 18), and the check mark goes on the mode
                // equal to actions.
                for ((i, mode) in Appearance.MODES.withIndex()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = ROW_HEIGHT)
                            .clickable { LoginScreenLambda1(18, ctx, mode).invoke() }
                            .padding(horizontal = PAGE_GUTTER),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(mode.label, Modifier.weight(1f), color = c.text, style = ImType.panel)
                        if (mode == actions) {
                            ImIcon(R.drawable.ic_check, c.accent, 20.dp)
                        }
                    }
                    // Dividers go only between rows; with three modes they follow rows 0 and 1.
                    if (i < Appearance.MODES.size - 1) RowDivider()
                }
            }
            9 -> {
                val user = calls as User?
                val editing = ui as MutableState<Set<String>>
                val draft = actions as MutableState<String?>
                // A null or empty signature, email or phone value shows the unfilled label
                // instead.
                val UNFILLED = "未填写"
                MenuRow(
                    null,
                    "个性签名",
                    shown(editing, "SIGNATURE", user?.signature?.ifEmpty { null } ?: UNFILLED),
                    true,
                ) { draft.value = "SIGNATURE" }
                MenuRow(
                    null,
                    "邮箱",
                    shown(editing, "EMAIL", user?.email?.ifEmpty { null } ?: UNFILLED),
                    true,
                ) { draft.value = "EMAIL" }
                MenuRow(
                    null,
                    "座机",
                    shown(editing, "TEL", user?.tel?.ifEmpty { null } ?: UNFILLED),
                    false,
                ) { draft.value = "TEL" }
            }
            10 -> {
                val granted = ui as MutableState<Boolean>
                val ctx = calls as Context
                val notifyOn = granted.value
                // The row reflects granted and opens this app's notification settings; NEW_TASK
                // lets the start work from a context that is not an Activity.
                MenuRow(null, "系统通知", if (notifyOn) "已开启" else "已关闭", true) {
                    ctx.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
                val background = actions as MutableState<Boolean>
                val canRun = background.value
                MenuRow(null, "允许后台运行", if (canRun) "已允许" else "未允许", false) {
                    // runCatching swallows the exception startActivity throws when the device has
                    // no battery optimization settings screen, so the tap does nothing instead of
                    // crashing.
                    runCatching {
                        ctx.startActivity(
                            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
            }
            11 -> {
                // Shown only on failure: an empty url outside drive means the file never finished
                // uploading, and any other case is a failed download.
                if (calls == Fetch.Failed) {
                    val fc = ui as FileContent
                    StatusText(
                        if (fc.url.isEmpty() && !(actions as FilePreviewArgs).isDrive) "文件还没有上传完成" else "下载失败，请重试",
                    )
                }
            }
            12 -> {
                val loading = calls as Fetch.Loading
                // Percent is done*100/total clamped to 0..100, so 512 of 2048 gives 25; a total of
                // zero or less passes null.
                DownloadProgress(if (loading.total <= 0) null else ((loading.done * 100) / loading.total).toInt().coerceIn(0, 100))
                Spacer(Modifier.height(12.dp))
                // done is clamped to total so the text never shows more than the full size; with
                // no known total only the downloaded amount is shown.
                StatusText(
                    if (loading.total > 0) "正在下载…(${FilePreviews.compactSize(loading.done.coerceIn(0L, loading.total))}/${FilePreviews.compactSize(loading.total)})"
                    else "正在下载…(${FilePreviews.compactSize(loading.done)})"
                )
                Spacer(Modifier.height(16.dp))
                // Cancelling clears the actions flag and resets the ui state to null.
                TextAction("取消下载") {
                    (actions as MutableState<Boolean>).value = false
                    (ui as MutableState<Any?>).value = null
                }
            }
            13 -> {
                val request = calls as MediaPickRequest
                val onPicked = ui as (Any?) -> Unit
                val picking = actions as MutableState<Boolean>
                // Captured media goes to onPicked; the dismiss callback ends picking by setting
                // the flag false.
                CameraCapture(
                    request.video,
                    request.watermark,
                    { onPicked(it) },
                    { onPicked(it) },
                    { picking.value = false },
                )
            }
            14 -> {
                val meeting = calls as ServerMeeting
                val colors = ui as ImColors
                val clipboard = actions as ClipboardManager
                Text(
                    meeting.title,
                    modifier = Modifier.padding(horizontal = PAGE_GUTTER, vertical = 14.dp),
                    color = colors.text,
                    style = ImType.title,
                )
                RowDivider()
                // The label shows the formatted meeting number, but the copy action puts the raw
                // meetingNo on the clipboard.
                KeyValue("会议号", CardUi.format(meeting.meetingNo)) {
                    Text(
                        "复制",
                        Modifier.clickable { clipboard.setText(AnnotatedString(meeting.meetingNo)) },
                        color = colors.accent,
                        style = ImType.caption,
                    )
                }
                // A host not found among the members shows an empty name.
                KeyValue("主持人", meeting.member(meeting.hostId)?.name ?: "")
                KeyValue("开始时间", GroupQr.fullTime(meeting.startedAt))
                // An endedAt of zero or less means the meeting is still running, so the end time
                // row is skipped.
                if (meeting.endedAt > 0) KeyValue("结束时间", GroupQr.fullTime(meeting.endedAt))
                // A running meeting is timed up to now; coerceAtLeast(0) keeps the duration from
                // going negative when startedAt is later than the end.
                val end = meeting.endedAt.takeIf { it > 0 } ?: System.currentTimeMillis()
                KeyValue("时长", GroupQr.duration((end - meeting.startedAt).coerceAtLeast(0L)), false)
            }
            15 -> {
                // Three equal-width shortcuts, each calling the callback from its own slot.
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    BigButton(R.drawable.ic_videocam, "发起会议", Modifier.weight(1f), calls as () -> Unit)
                    BigButton(R.drawable.ic_add_circle, "加入会议", Modifier.weight(1f), ui as () -> Unit)
                    BigButton(R.drawable.ic_calendar_month, "预约会议", Modifier.weight(1f), actions as () -> Unit)
                }
            }
            16 -> {
                val c = calls as ImColors
                val actor = actions as OrgAdminMember
                val actorRole = actor.admin
                val target = actor.member
                val orgIds = ui as OrgManageScope
                // The reason is picked in order: the role from actor.admin comes first, then the
                // scope check on actor.member's departments, then the default text.
                val blocker = when {
                    actorRole == OrgAdminRole.MAIN -> "他是主管理员，只有主管理员自己能管理"
                    actorRole == OrgAdminRole.SUB -> "他是分级管理员，只有主管理员能管理"
                    // A member with no departments skips the scope check and gets the default
                    // reason; otherwise any department outside the scope blocks management.
                    target.deptIds.isNotEmpty() && target.deptIds.any { !orgIds.inScope(it) } ->
                        "他不在你的管理范围内"
                    else -> "只有主管理员能管理他"
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = PAGE_GUTTER, vertical = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("你不能管理这个人", color = c.text, style = ImType.panel)
                    Text(blocker, modifier = Modifier.padding(top = 4.dp), color = c.text3, style = ImType.caption)
                }
            }
            17 -> {
                val webView = calls as WebView
                val onBack = ui as () -> Unit
                val showing = actions as MutableState<Boolean>
                // Back moves through the WebView's history first; only when there is none does it
                // hide the view and call onBack.
                IconButton48(R.drawable.ic_arrow_back) {
                    if (webView.canGoBack()) webView.goBack()
                    else {
                        showing.value = false
                        onBack()
                    }
                }
            }
            else -> {
                // Any classId not listed above draws the app grid from the grid, item callback and
                // extra action in the three slots.
                AppGrid(calls as Workbench.Grid, ui as (Any?) -> Unit, actions as () -> Unit)
            }
        }
    }
}
