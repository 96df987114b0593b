/*
 * Pieces the recovered chat hub classes call that no part has written yet, in their smallest form.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.StateFlow
import im.core.model.Message
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.assistant.AssistantCard
import im.app.ui.assistant.AssistantPageNav
import im.app.ui.assistant.AssistantViewModel
import im.app.ui.assistant.TurnAction
import im.app.ui.components.AskDialog
import im.app.ui.components.BulletLines
import im.app.ui.components.Divider
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.SearchField
import im.app.ui.components.TopBarButton
import im.app.ui.components.ImIcon
import im.app.ui.components.Spinner
import im.app.ui.components.ImTag
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.Section
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.PageBannerLevel
import im.core.presentation.PageBlockContent
import im.core.presentation.ReleaseEntry
import im.core.protocol.AssistantTurn
import im.core.protocol.ChatRecordContent
import im.core.presentation.ChatRecords
import java.time.Instant
import androidx.compose.foundation.layout.height

/**
 * One release of the update history: "v<versionName>", the current-version and forced-update tags,
 * [detail] at the end of the row, then the release notes (a fixed line when there are none).
 */
@Composable
fun ReleaseSection(release: ReleaseEntry, first: Boolean, current: Boolean, detail: String) {
    val colors = LocalImColors.current
    Section(first = first) {
        Column(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("v${release.versionName}", color = colors.text, style = ImType.rowTitle)
                if (current) ImTag("当前版本", true)
                if (release.forced) ImTag("强制更新", false)
                Spacer(Modifier.weight(1f))
                if (detail.isNotEmpty()) Text(detail, color = colors.text4, style = ImType.caption)
            }
            val style = ImType.caption.copy(lineHeight = 20.sp)
            if (release.notes.isEmpty()) Text("问题修复与体验优化", Modifier.padding(top = 8.dp), colors.text3, style = style)
            else BulletLines(release.notes, style, colors.textBody, colors.text3, Modifier.padding(top = 8.dp))
        }
    }
}

/** The assistant's suggested questions, a spinner above them while [loading]; tapping one hands it to [onPick]. */
@Composable
fun Suggestions(items: List<*>, loading: Boolean, modifier: Modifier, onPick: (Any?) -> Any?) {
    val colors = LocalImColors.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (loading) Spinner()
        for (s in items) {
            AssistantCard({ onPick(s) }, {}, PaddingValues(horizontal = 14.dp, vertical = 10.dp), 0.dp) {
                Text(s.toString(), color = colors.text, style = ImType.body)
            }
        }
    }
}

/** Asks before confirming all pending [actions] of an assistant turn at once; confirming waits while [busy]. */
@Composable
fun ConfirmAllSheet(actions: List<*>, busy: Boolean, onConfirm: () -> Any, onDismiss: () -> Any) {
    AskDialog("全部确认", "确认执行这 ${actions.size} 项操作？", "确认", { onConfirm() }, { onDismiss() }, confirmEnabled = !busy)
}

/** A page block's banner: its text on the level's colour, tapping runs its action; [closable] adds the close mark. */
@Composable
fun BannerBlock(content: PageBlockContent.Banner, closable: Boolean, act: (Any?) -> Any?, close: () -> Any) {
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(ImRadius.card))
            .background(if (content.level == PageBannerLevel.INFO) c.fillQuiet else c.danger.copy(alpha = 0.12f))
            .clickable(enabled = content.action != null) { act(content.action) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(content.text, Modifier.weight(1f), style = ImType.caption, color = if (content.level == PageBannerLevel.ERROR) c.danger else c.text)
        if (closable) ImIcon(R.drawable.ic_close, c.text4, 16.dp, Modifier.clickable { close() })
    }
}

/** A line of hint text under a field or a list. */
@Composable
fun Hint(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 8.dp), color = LocalImColors.current.text3, style = ImType.caption)
}

/** What a search shows when it finds nothing: [text] centred. */
@Composable
fun NoResult(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 40.dp), color = LocalImColors.current.text3, style = ImType.caption, textAlign = TextAlign.Center)
}

/** A name on one line; a long one is cut in the middle so that its end (e.g. a file's extension) stays. */
@Composable
fun MiddleEllipsisName(name: String) {
    Text(name, color = LocalImColors.current.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
}

/** The last crash's log [text] to look at before it goes with a report; the one button closes it. */
@Composable
fun CrashSheet(text: String, onDismiss: () -> Unit) {
    AskDialog("错误日志", text, "知道了", onDismiss, onDismiss, cancel = null)
}

/** A small text button in the link colour. */
@Composable
fun SmallTextButton(label: String, onClick: () -> Unit) {
    Text(label, Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp), color = LocalImColors.current.link, style = ImType.caption)
}

/**
 * The assistant's side of a turn: its steps (a finished one with a memory links to it), the answer
 * (a long press starts copying it) and, while [running] with no answer yet, the thinking line.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Body(session: AccountSession, turn: AssistantTurn, nav: AssistantPageNav, running: Boolean, beginCopy: (Any?) -> Unit) {
    val c = LocalImColors.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (s in turn.steps) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.title, color = c.text3, style = ImType.caption)
                if (s.memoryId > 0L) Text("查看", Modifier.padding(start = 6.dp).clickable { nav.openMemory(s.memoryId) }, color = c.link, style = ImType.caption)
            }
        }
        if (turn.answer.isNotEmpty()) Text(turn.answer, Modifier.combinedClickable(onLongClick = { beginCopy(turn) }, onClick = {}), color = c.text, style = ImType.body)
        if (running && turn.answer.isEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            Spinner(16.dp)
            Text("正在思考…", Modifier.padding(start = 8.dp), color = c.text3, style = ImType.caption)
        }
    }
}

/** Under a finished turn: like / dislike (once), copy the answer, and resend when the [last] turn failed. */
@Composable
fun Footer(model: AssistantViewModel, turn: AssistantTurn, last: Boolean, onCopy: (Any?) -> Unit, onRetry: (Any?) -> Unit) {
    val c = LocalImColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(if (turn.feedback == 1) "已赞" else "赞", Modifier.clickable(enabled = turn.feedback == 0, onClick = TurnAction(model, turn, 1)), color = c.text3, style = ImType.meta)
        Text(if (turn.feedback == 2) "已踩" else "踩", Modifier.clickable(enabled = turn.feedback == 0, onClick = TurnAction(model, turn, 2)), color = c.text3, style = ImType.meta)
        if (turn.answer.isNotEmpty()) Text("复制", Modifier.clickable { onCopy(turn.answer) }, color = c.text3, style = ImType.meta)
        if (last && turn.state != "ok") Text("重新发送", Modifier.clickable { onRetry(turn) }, color = c.link, style = ImType.meta)
    }
}

/**
 * A picking sheet: the bar (cancel, [title], confirm), the [tabs] with [tab] chosen when there are
 * several, the search field and the caller's list below.
 */
@Composable
fun PickerSheet(
    title: String, tabs: List<String>, tab: Int, onDismiss: () -> Unit, onConfirm: () -> Unit, onTab: (Any?) -> Unit,
    query: String, onQuery: (Any?) -> Unit, placeholder: String, content: @Composable () -> Unit,
) {
    val c = LocalImColors.current
    ImBottomSheet(onDismiss) { sheet ->
        Row(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("取消", Modifier.clickable { sheet.dismiss {} }, color = c.text2, style = ImType.panel)
            Text(title, Modifier.weight(1f), color = c.text, style = ImType.head, textAlign = TextAlign.Center)
            TopBarButton("确定") { sheet.close(onConfirm) }
        }
        Divider()
        if (tabs.size > 1) Row(Modifier.fillMaxWidth()) {
            tabs.forEachIndexed { i, label ->
                Text(label, Modifier.weight(1f).clickable { onTab(i) }.padding(vertical = 10.dp), color = if (i == tab) c.text else c.text3, style = ImType.label, textAlign = TextAlign.Center)
            }
        }
        SearchField(query, { onQuery(it) }, placeholder, Modifier.padding(horizontal = PAGE_GUTTER, vertical = 8.dp))
        content()
    }
}

/** Over a media message still being sent: a veil with its upload progress from [progress] (by localId), else a spinner; a tap runs [onCancel]. */
@Composable
fun SendingOverlay(message: Message, progress: StateFlow<*>, onCancel: () -> Unit) {
    val all by progress.collectAsState()
    val sent = (all as? Map<*, *>)?.get(message.localId) as? Float
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(onClick = onCancel), contentAlignment = Alignment.Center) {
        if (sent != null) Text("${(sent * 100).toInt()}%", color = Color.White, style = ImType.note) else Spinner(24.dp, Color.White)
    }
}

/** The day a chat record starts on, above its items (an empty record draws only the gap). */
@Composable
fun RecordDateHeader(content: ChatRecordContent) {
    DateLine(content.items.firstOrNull()?.let { ChatRecords.dateRange(Instant.ofEpochMilli(it.ts).atZone(ChatRecords.ZONE).toLocalDate()) }.orEmpty())
}

/** The gap below a chat record's last item. */
@Composable
fun RecordListFooter() {
    Spacer(Modifier.height(16.dp))
}
