/*
 * The assistant's screens: the chat (ask, follow the streamed answer with its steps, sources,
 * artifacts, action cards and follow-up asks), the history of sessions, the scheduled tasks with
 * their editor and the assistant apps, plus the chip, card and day grid they
 * share. The chat's state lives in AssistantViewModel; the other pages load through the account's
 * AssistantApi and report failures as toasts, with 20000 (assistant off) handed to onOff.
 */
package im.app.ui.assistant

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jk.im.R
import im.app.AccountSession
import im.app.ImApplication
import im.app.ui.components.ActionSheet
import im.app.ui.components.AskDialog
import im.app.ui.components.CheckCircle
import im.app.ui.components.EmptyState
import im.app.ui.components.IconButton48
import im.app.ui.components.ImIcon
import im.app.ui.components.ImSwitch
import im.app.ui.components.ImTag
import im.app.ui.components.ImTextField
import im.app.ui.components.InlineEmpty
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SearchField
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.SheetAction
import im.app.ui.components.Spinner
import im.app.ui.components.TitleBarTextButton
import im.app.ui.components.Toasts
import im.app.ui.components.TopBarButton
import im.app.ui.components.rememberMinuteNow
import im.app.ui.components.sectionPageColor
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.AssistantAppsUi
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.AssistantTaskDraft
import im.core.presentation.AssistantUi
import im.core.presentation.CardUi
import im.core.presentation.DriveUi
import im.core.protocol.AssistantAction
import im.core.protocol.AssistantApp
import im.core.protocol.AssistantAppList
import im.core.protocol.AssistantAsk
import im.core.protocol.AssistantMemory
import im.core.protocol.AssistantSession
import im.core.protocol.AssistantTask
import im.core.protocol.AssistantTurn
import im.data.network.AssistantApi
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * 助手对话页。[sessionId] 为打开时的会话（0 = 首页建议）；[openSession] 是外部要求打开的会话
 * （负数 = 无，0 = 新对话），处理后调 [onOpen] 消费掉。
 */
@Composable
fun AssistantScreen(
    application: ImApplication,
    session: AccountSession,
    sessionId: Long,
    openSession: Long,
    onOpen: () -> Unit,
    nav: AssistantPageNav,
    onClose: () -> Unit,
) {
    val c = LocalImColors.current
    // The factory runs only when no model exists yet for this owner, so sessionId is read once; a
    // later change of the parameter does not rebuild the model.
    val model: AssistantViewModel = viewModel { AssistantViewModel(session, application.graph.media, sessionId) }
    // Collected from the model's flow; when true it takes precedence over every other body state.
    val off by model.off.collectAsState()
    val showMenu = remember { mutableStateOf(false) }
    val attach = remember { mutableStateOf(false) }
    // Both pickers hand the chosen uri to upload with a kind string; a null uri, when the picker
    // is dismissed, is ignored.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) model.upload(uri, "image") }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) model.upload(uri, "file") }
    // Keyed on the requested value, so the same request only runs again after the value has
    // changed in between.
    LaunchedEffect(openSession) { openSessionIfRequested(openSession, model, onOpen) }
    // imePadding keeps the input row above the soft keyboard.
    Column(Modifier.fillMaxSize().background(c.surface).imePadding()) {
        SecondaryAppBar("助手", onClose, actions = {
            IconButton48(R.drawable.ic_history, onClick = nav.openHistory)
            IconButton48(R.drawable.ic_add, onClick = ViewModelAction(model, 3))
            IconButton48(R.drawable.ic_more_horiz, onClick = { showMenu.value = true })
        })
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Order matters: off first, then loading, offline, then an empty conversation, so an
            // offline empty session shows the retry state, not suggestions.
            when {
                off -> EmptyState(R.drawable.ic_cloud_off, "助手未开通", "请联系企业管理员开通")
                model.loading -> LoadingState()
                model.offline -> EmptyState(R.drawable.ic_cloud_off, "网络不可用", actionLabel = "重试", onAction = ViewModelAction(model, 0))
                model.turns.isEmpty() -> Suggestions(model)
                else -> Turns(model, nav)
            }
        }
        // Each pending attachment gets a chip marked while uploading; tapping removes it by key,
        // even during upload.
        if (model.drafts.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (d in model.drafts) {
                    AssistantChip(if (d.uploading) "${d.name}（上传中）" else d.name, false, { model.removeDraft(d.key) }, icon = R.drawable.ic_close)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton48(R.drawable.ic_add_circle, onClick = { attach.value = true })
            ImTextField(model.input, InputAction(model, 2) as (String) -> Unit, Modifier.weight(1f), placeholder = "有问题尽管问")
            Spacer(Modifier.width(8.dp))
            // While a reply is running, a stop button replaces send.
            if (model.running != null) {
                TopBarButton("停止", onClick = ViewModelAction(model, 2))
            } else {
                // Send needs no send in progress plus text or at least one draft: blank input with
                // one image draft can send, while "  " with no drafts cannot.
                TopBarButton("发送", enabled = !model.sending && (model.input.isNotBlank() || model.drafts.isNotEmpty()), onClick = { model.send() })
            }
        }
    }
    // The memory entry resets the unseen count before navigating with 0, i.e. without a memory to
    // focus.
    if (showMenu.value) {
        ActionSheet({ showMenu.value = false }, listOf(
            SheetAction("定时任务", onClick = NavOpener(nav, 0)),
            SheetAction("记忆") { model.memoryUnseen = 0; nav.openMemory(0L) },
            SheetAction("助手应用", onClick = NavOpener(nav, 1)),
            SheetAction("用量", onClick = NavOpener(nav, 2)),
        ))
    }
    // Each picker opens only when the model reports room left; at 0 or below the limit toast shows
    // instead.
    if (attach.value) {
        ActionSheet({ attach.value = false }, listOf(
            SheetAction("图片") { if (model.imageRoom() <= 0) Toasts.show("一次最多 4 张图片") else pickImage.launch("image/*") },
            SheetAction("文件") { if (model.fileRoom() <= 0) Toasts.show("一次最多 4 个文件") else pickFile.launch("*/*") },
        ))
    }
}

/** 空会话：建议问题，点一条直接发出。 */
@Composable
private fun Suggestions(model: AssistantViewModel) {
    val c = LocalImColors.current
    Column(Modifier.fillMaxSize().padding(PAGE_GUTTER), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("你好，我是你的助手", color = c.text, style = ImType.title)
        Text("可以问我日程、未读消息，或让我帮你发消息", color = c.text3, style = ImType.caption)
        Spacer(Modifier.size(8.dp))
        // The spinner shows above the list while suggestions load; the list is drawn either way.
        if (model.suggestionsLoading) Spinner()
        // Suggestions are turned into strings and a tap sends that string directly.
        AskList(model.suggestions.map { it.toString() }) { model.send(it.toString()) }
    }
}

/** 一轮轮的问答，最新的在下面。 */
@Composable
private fun Turns(model: AssistantViewModel, nav: AssistantPageNav) {
    val state = rememberLazyListState()
    // Keyed on the turn count and the last answer's length, so it reruns both when a turn is added
    // and as the streamed answer grows, keeping the latest turn scrolled into view.
    LaunchedEffect(model.turns.size, model.turns.lastOrNull()?.answer?.length) {
        if (model.turns.isNotEmpty()) state.scrollToItem(model.turns.lastIndex)
    }
    LazyColumn(Modifier.fillMaxSize(), state = state, contentPadding = PaddingValues(vertical = 12.dp)) {
        // Items are keyed by turn id, so each turn keeps its remembered state when others change.
        items(model.turns.size, key = { model.turns[it].id }) { i -> TurnView(model, model.turns[i], nav) }
    }
}

/** 一轮：提问、步骤、回答、来源、产出文件、待确认的动作、追问、反馈。 */
@Composable
internal fun TurnView(model: AssistantViewModel, t: AssistantTurn, nav: AssistantPageNav) {
    val c = LocalImColors.current
    Column(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The question bubble and attachment lines appear only if the turn has either, and are
        // right aligned.
        if (t.text.isNotEmpty() || t.attachments.isNotEmpty()) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
                if (t.text.isNotEmpty()) {
                    Text(
                        t.text,
                        Modifier.clip(RoundedCornerShape(ImRadius.card)).background(c.fillQuiet).padding(horizontal = 12.dp, vertical = 8.dp),
                        color = c.text, style = ImType.body,
                    )
                }
                for (a in t.attachments) Text("${a.name} · ${CardUi.format(a.size)}", color = c.text3, style = ImType.meta)
            }
        }
        Steps(t) { nav.openMemory(it) }
        if (t.answer.isNotEmpty()) Text(t.answer, color = c.text, style = ImType.body)
        // The thinking row shows only while running with nothing streamed yet; the first answer
        // characters replace it.
        if (t.state == "running" && t.answer.isEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            Spinner(16.dp)
            Text("正在思考…", Modifier.padding(start = 8.dp), color = c.text3, style = ImType.caption)
        }
        // The note is hidden while the turn is running.
        if (t.note.isNotEmpty() && t.state != "running") Text(t.note, color = c.text3, style = ImType.meta)
        if (t.cites.isNotEmpty()) Sources(model, t, nav)
        for (f in t.artifacts) {
            // Tapping an artifact opens its url only when it is non-empty; a long press does
            // nothing.
            AssistantCard({ if (f.url.isNotEmpty()) nav.openWeb(f.url) }, {}, PaddingValues(12.dp), 0.dp) {
                Text(f.name, color = c.text, style = ImType.body)
                Text(CardUi.format(f.size), color = c.text3, style = ImType.meta)
            }
        }
        // Pending actions are collected before the cards are drawn so the batch button below can
        // count them.
        val pending = t.actions.filter { it.state == "pending" }
        for (a in t.actions) ActionCard(model, t, a)
        // The batch button appears only with more than one pending action and no batch already
        // running for this turn: 3 pending shows it, 1 does not.
        if (pending.size > 1 && t.id !in model.batching) {
            SecondaryButton("全部确认", {
                // The turn id is added before launching, so the button disappears and every card's
                // buttons disable immediately; the pending list is copied so the batch works on a
                // fixed list.
                model.batching.add(t.id)
                model.viewModelScope.launch { model.confirmAllBatches(ArrayList(pending), t.id) }
            }, Modifier.fillMaxWidth())
        }
        // Answered asks are summarised before the pending ones are drawn as cards.
        AskSummaries(t)
        for (ask in t.asks) if (ask.state == "pending") AskCard(model, t, ask)
        if (t.state != "running") {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Feedback 0 means none yet and is the only value that enables the taps, so a vote
                // cannot be changed; 1 shows 已赞 and 2 shows 已踩.
                Text(if (t.feedback == 1) "已赞" else "赞", Modifier.clickable(enabled = t.feedback == 0, onClick = TurnAction(model, t, 1)), color = c.text3, style = ImType.meta)
                Text(if (t.feedback == 2) "已踩" else "踩", Modifier.clickable(enabled = t.feedback == 0, onClick = TurnAction(model, t, 2)), color = c.text3, style = ImType.meta)
                // Resend shows only on the latest turn, and only when its state is not ok.
                if (t.state != "ok" && model.turns.lastOrNull()?.id == t.id) {
                    Text("重新发送", Modifier.clickable(onClick = TurnAction(model, t, 3)), color = c.link, style = ImType.meta)
                }
            }
        }
    }
}

/** 回答的来源：点开列出引用，点一条跳到那条消息。 */
@Composable
internal fun Sources(model: AssistantViewModel, t: AssistantTurn, nav: AssistantPageNav) {
    val c = LocalImColors.current
    // The count is the number of cites; tapping toggles whether this turn's id is in openSources.
    Text("来源 ${t.cites.size}", Modifier.clickable(onClick = TurnAction(model, t, 0)), color = c.link, style = ImType.caption)
    if (t.id in model.openSources) for (cite in t.cites) {
        // Each cite shows its number and title on one line; a tap opens the chat at that cite.
        Text("[${cite.n}] ${AssistantUi.citeTitle(cite)}", Modifier.clickable { nav.openChatAt(cite) }, color = c.text2, style = ImType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 待确认的动作卡：标题、要点、确认 / 取消，结束后显示结果。 */
@Composable
private fun ActionCard(model: AssistantViewModel, t: AssistantTurn, a: AssistantAction) {
    val c = LocalImColors.current
    AssistantCard({}, {}, PaddingValues(12.dp), 0.dp) {
        // Dangerous actions get a red title.
        Text(a.title, color = if (a.danger) c.danger else c.text, style = ImType.rowTitle)
        AssistantActionDetail(a)
        when (a.state) {
            "pending" -> Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Busy when this action is already in flight or the whole turn is being
                // batch-confirmed; both buttons are then disabled.
                val busy = a.id in model.acting || t.id in model.batching
                // Cancel and confirm call the same act method, differing only in the boolean.
                SecondaryButton("取消", { model.act(t, a, false) }, Modifier.weight(1f), 36.dp, !busy)
                PrimaryButton("确认", { model.act(t, a, true) }, Modifier.weight(1f), 36.dp, !busy)
            }
            "done" -> Text(a.result.ifEmpty { "已完成" }, color = c.text3, style = ImType.meta)
            "cancelled" -> Text("已取消", color = c.text3, style = ImType.meta)
            "expired" -> Text("已失效", color = c.text3, style = ImType.meta)
            else -> Text(a.result.ifEmpty { a.state }, color = c.text3, style = ImType.meta)
        }
    }
}

/** 动作的要点与提醒（动作卡和确认 sheet 共用）。 */
@Composable
internal fun AssistantActionDetail(a: AssistantAction) {
    val c = LocalImColors.current
    // Each field is a line of its own; a non-empty warning follows in the danger color.
    for (f in a.fields) Text(f, color = c.text2, style = ImType.caption)
    if (a.warn.isNotEmpty()) Text(a.warn, color = c.danger, style = ImType.meta)
}

/** 追问：列出问题，回答后提交；也可跳过。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AskCard(model: AssistantViewModel, t: AssistantTurn, ask: AssistantAsk) {
    val c = LocalImColors.current
    // One key per turn and ask, used for both the answer state and the closed set.
    val key = AssistantViewModel.askKey(t.id, ask.id)
    // The card turns read-only when the ask is no longer pending or its key is in closedAsks.
    val closed = ask.state != "pending" || key in model.closedAsks
    // One empty answer per question, remembered per key, so a different ask starts fresh.
    val answers = remember(key) { mutableStateListOf<String>().apply { repeat(ask.questions.size) { add("") } } }
    AssistantCard({}, {}, PaddingValues(12.dp), 0.dp) {
        for ((i, q) in ask.questions.withIndex()) {
            Text(q.question, color = c.text, style = ImType.body)
            if (closed) {
                // Closed questions show the stored choices plus the other text, empties dropped,
                // joined by 、: choices ["甲", "乙"] with an empty other give "甲、乙".
                ask.answers.getOrNull(i)?.let { a -> Text((a.choices + a.other).filter { it.isNotEmpty() }.joinToString("、"), color = c.text3, style = ImType.caption) }
            } else if (q.options.isNotEmpty()) {
                FlowRow(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (o in q.options) Row(Modifier.clickable { answers[i] = o.label }, verticalAlignment = Alignment.CenterVertically) {
                        AskMark(answers[i] == o.label, !model.askSubmitting)
                        Text(o.label, Modifier.padding(start = 6.dp), color = if (answers[i] == o.label) c.link else c.text2, style = ImType.caption)
                    }
                }
            } else {
                ImTextField(answers[i], { answers[i] = it }, Modifier.fillMaxWidth().padding(vertical = 4.dp), placeholder = "回答")
            }
        }
        if (!closed) Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Skip sets askSubmitting itself before passing null answers and the key; submit
            // passes a copy of the answers without the key.
            SecondaryButton("跳过", { model.viewModelScope.launch { model.askSubmitting = true; model.answerAsk(t.id, ask, null, key) } }, Modifier.weight(1f), 36.dp, !model.askSubmitting)
            // Submit is enabled only when every question has a non-blank answer and no submission
            // is running.
            PrimaryButton("提交", { model.answerAsk(t.id, ask, answers.toList()) }, Modifier.weight(1f), 36.dp, !model.askSubmitting && answers.all { it.isNotBlank() })
        }
    }
}

/** 追问选项前的圆点：选中时填满，提交中变暗。 */
@Composable
internal fun AskMark(checked: Boolean, enabled: Boolean) {
    CheckCircle(checked, enabled)
}

/** 已回答的追问：每个问题一行「问题：回答」。 */
@Composable
internal fun AskSummaries(t: AssistantTurn) {
    val c = LocalImColors.current
    // Only asks no longer pending are summarised, one line per question.
    for (ask in t.asks) if (ask.state != "pending") for ((i, q) in ask.questions.withIndex()) {
        // A question with no answer at its index is skipped.
        val a = ask.answers.getOrNull(i) ?: continue
        Text("${q.question}：${(a.choices + a.other).filter { it.isNotEmpty() }.joinToString("、")}", color = c.text3, style = ImType.caption)
    }
}

/** 助手历史会话：分页列出，点开回到对话，长按删除。 */
@Composable
fun AssistantHistoryScreen(account: AccountSession, onBack: () -> Unit, onLoad: () -> Unit, onOpenUser: (Long?) -> Unit) {
    val c = LocalImColors.current
    val api = account.assistant.lock
    val state = remember { mutableStateOf<Load>(Load.Loading) }
    val items = remember { mutableStateListOf<AssistantSession>() }
    // Paging cursor, empty before the first page.
    val cursor = remember { mutableStateOf("") }
    val more = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<AssistantSession?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val now = rememberMinuteNow()
    LaunchedEffect(reload.intValue) { AssistantHistoryLoad(onLoad, state, api, items, cursor).run() }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        SecondaryAppBar("历史对话", onBack)
        when (state.value) {
            Load.Loading -> LoadingState()
            Load.Offline -> EmptyState(R.drawable.ic_cloud_off, "网络不可用", actionLabel = "重试", onAction = { reload.intValue++ })
            is Load.Ready<*> -> if (items.isEmpty()) {
                EmptyState(R.drawable.ic_history, "还没有对话")
            } else {
                // Remembered per scope and api, so every near-end item shares one loader object.
                val loader = remember(scope, api) { AssistantHistoryMore(scope, more, cursor, api, items) }
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                    items(items.size, key = { items[it].id }) { i ->
                        val s = items[i]
                        // Any item among the last five starts the loader once per list size: with
                        // 40 items, composing items 35 to 39 calls it, and after a page arrives
                        // the new near-end items call it again.
                        if (i >= items.size - 5) LaunchedEffect(items.size) { loader.run() }
                        // A tap opens the session through onOpenUser with its id; a long press
                        // asks to delete it.
                        AssistantCard({ onOpenUser(s.id) }, { deleting.value = s }, PaddingValues(16.dp, 12.dp, 16.dp, 12.dp), 64.dp) {
                            SessionLines(s, DriveUi.time(s.updatedAt, now))
                        }
                    }
                    // A spinner row is appended while more pages are loading.
                    if (more.value) item(content = AssistantPagesLambda.spinnerItem)
                }
            }
        }
    }
    deleting.value?.let { s ->
        AskDialog("删除这个对话？", null, "删除", {
            // The dialog is closed before the delete starts; the list changes only after the
            // server call succeeds.
            deleting.value = null
            scope.launchCatching { deleteSession(s, api, items) }
        }, { deleting.value = null }, danger = true)
    }
}

/** 历史对话卡片的内容：标题、摘要、时间。 */
@Composable
internal fun SessionLines(s: AssistantSession, time: String) {
    val c = LocalImColors.current
    // Untitled sessions show 新对话; the summary shows only when present, at most two lines.
    Text(s.title.ifEmpty { "新对话" }, color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
    if (s.summary.isNotEmpty()) Text(s.summary, color = c.text3, style = ImType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
    Text(time, color = c.text4, style = ImType.meta)
}

/** 定时任务：开关、编辑规则、删除，可跳到上次运行的对话。 */
@Composable
fun AssistantTasksScreen(account: AccountSession, onBack: () -> Unit, onLoad: () -> Unit, onOpenUser: (Long?) -> Unit) {
    val c = LocalImColors.current
    val api = account.assistant.lock
    val state = remember { mutableStateOf<Load>(Load.Loading) }
    val items = remember { mutableStateListOf<AssistantTask>() }
    // Defaults to 20 until the loader sets the server limit; the subtitle reads, for example,
    // 3/20.
    val max = remember { mutableStateOf(20) }
    val reload = remember { mutableIntStateOf(0) }
    val editing = remember { mutableStateOf<AssistantTask?>(null) }
    val scope = rememberCoroutineScope()
    val now = rememberMinuteNow()
    LaunchedEffect(reload.intValue) { AssistantTasksLoad(onLoad, state, api, items, max).run() }
    // The edit page replaces the list; a save replaces the matching task in place, the page's off
    // callback gets onLoad and its gone callback reloads the list.
    editing.value?.let { task ->
        AssistantTaskEditPage(api, task, { updated ->
            val i = items.indexOfFirst { it.id == updated.id }
            // A saved task no longer in the list is ignored.
            if (i >= 0) items[i] = updated
        }, { editing.value = null }, onLoad, { reload.intValue++ })
        return
    }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("定时任务", onBack, subtitle = "${items.size}/${max.value}")
        when (state.value) {
            Load.Loading -> LoadingState()
            Load.Offline -> EmptyState(R.drawable.ic_cloud_off, "网络不可用", actionLabel = "重试", onAction = { reload.intValue++ })
            is Load.Ready<*> -> if (items.isEmpty()) {
                EmptyState(R.drawable.ic_schedule, "还没有定时任务", "在对话里说“每天 9 点提醒我…”即可创建")
            } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                items(items.size, key = { items[it].id }) { i ->
                    val t = items[i]
                    // Each card gets its own toggle handler; the last result opens that run's
                    // session, and delete runs at once with no confirm dialog.
                    TaskCard(
                        t, TaskToggleHandler(scope, api, t, items), { onOpenUser(t.lastSessionId) }, { editing.value = t },
                        { scope.launchCatching { deleteTask(t, api, items) } },
                    )
                }
            }
        }
    }
}

/** 一个定时任务的卡片（内容见 [TaskCardContent]）。 */
@Composable
internal fun TaskCard(task: AssistantTask, onEnabled: (Boolean) -> Unit, onLastResult: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    val c = LocalImColors.current
    // Each card keeps its own minute clock for its time text.
    val now = rememberMinuteNow()
    // Only the top padding is set here, with a 64dp minimum height; the content lays out the rest.
    AssistantCard({}, {}, PaddingValues(top = 14.dp), 64.dp) { TaskCardContent(task, c, now, onEnabled, onLastResult, onEdit, onDelete) }
}

/** 编辑定时任务：名称、规则（一次 / 每天 / 每周 / 每月与时间）、要做的事。 */
@Composable
internal fun AssistantTaskEditPage(
    api: AssistantApi,
    task: AssistantTask,
    onSaved: (AssistantTask) -> Unit,
    onBack: () -> Unit,
    onOff: () -> Unit,
    onGone: () -> Unit,
) {
    val c = LocalImColors.current
    val scope = rememberCoroutineScope()
    // The draft is rebuilt only when a different task is passed; edits stay local until saved.
    val draft = remember(task) { mutableStateOf(taskDraft(task)) }
    // Shared with the save button.
    val saving = remember { mutableStateOf(false) }
    // One horizontal gutter reused by all three sections.
    val gutter = Modifier.padding(horizontal = PAGE_GUTTER)
    Column(Modifier.fillMaxSize().background(c.surface).imePadding()) {
        SecondaryAppBar("编辑任务", onBack, actions = {
            AssistantTaskSaveButton(draft, saving, task, api, onBack, onOff, onGone, onSaved, scope)
        })
        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AssistantTaskNameContent(gutter, draft)
            AssistantTaskRuleContent(gutter, draft)
            AssistantTaskPromptContent(gutter, draft)
        }
    }
}

/** 任务的可编辑草稿，取自它的规则。 */
private fun taskDraft(task: AssistantTask): AssistantTaskDraft {
    val r = task.rule
    // Non-numeric day entries are dropped: ["1", "3", "x"] gives {1, 3}.
    val days = r.days.mapNotNull { it.toIntOrNull() }.toSet()
    // An empty kind becomes daily, a bad date becomes today in the system zone, and a bad time
    // becomes 09:00; the days go to the weekly set or the monthly set according to the kind, so a
    // weekly rule gets {1, 3} and an empty monthly set.
    return AssistantTaskDraft(
        task.name, r.kind.ifEmpty { "daily" },
        runCatching { LocalDate.parse(r.date) }.getOrElse { LocalDate.now(ZoneId.systemDefault()) },
        if (r.kind == "weekly") days else emptySet(),
        if (r.kind == "monthly") days else emptySet(),
        runCatching { LocalTime.parse(r.time) }.getOrElse { LocalTime.of(9, 0) },
        task.prompt,
    )
}

/** 助手应用：每个应用能读取与代为操作的内容。 */
@Composable
fun AssistantAppsScreen(session: AccountSession, onBack: () -> Unit, onOff: () -> Unit) {
    val c = LocalImColors.current
    val state = remember { mutableStateOf<Load>(Load.Loading) }
    val reload = remember { mutableIntStateOf(0) }
    // The loader receives onOff along with the state it writes.
    LaunchedEffect(reload.intValue) { AssistantAppsLoader(state, session, onOff).load() }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("助手应用", onBack)
        when (val l = state.value) {
            Load.Loading -> LoadingState()
            Load.Offline -> EmptyState(R.drawable.ic_cloud_off, "网络不可用", actionLabel = "重试", onAction = { reload.intValue++ })
            is Load.Ready<*> -> {
                // The ready value is treated as a list; an empty one shows the empty state.
                val blocks = l.value as List<*>
                if (blocks.isEmpty()) EmptyState(R.drawable.ic_grid_view, "还没有可用的应用")
                else AssistantAppsList(blocks, Modifier.fillMaxSize())
            }
        }
    }
}

/** 助手可用的应用，每个一张卡：能读取的与能代为操作的。 */
@Composable
internal fun AssistantAppsList(list: List<*>, modifier: Modifier) {
    val c = LocalImColors.current
    // Each entry is taken to be a Block here.
    @Suppress("UNCHECKED_CAST")
    val blocks = list as List<AssistantAppsUi.Block>
    LazyColumn(modifier, contentPadding = PaddingValues(vertical = 8.dp)) {
        // Cards are keyed by app id.
        items(blocks.size, key = { blocks[it].app.appId }) { i ->
            val b = blocks[i]
            AssistantCard({}, {}, PaddingValues(16.dp, 12.dp, 16.dp, 12.dp), 0.dp) {
                Text(b.app.name, color = c.text, style = ImType.rowTitle)
                if (b.reads.isNotEmpty()) ToolGroup("可读取") { for (r in b.reads) ToolChip(r.toString(), c.fillQuiet, c.text2) }
                if (b.writes.isNotEmpty()) ToolGroup("可代为操作") {
                    for (w in b.writes) {
                        val write = w as AssistantAppsUi.Write
                        // Dangerous writes use red, the rest the accent color; the chip fill is
                        // that same color at 10% opacity.
                        val tint = if (write.danger) c.danger else c.accent
                        ToolChip(write.title, tint.copy(alpha = 0.1f), tint)
                    }
                }
            }
        }
    }
}

/** The assistant's chip: a rounded label, filled when selected, with an optional icon. */
@Composable
fun AssistantChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, @DrawableRes icon: Int? = null) {
    val c = LocalImColors.current
    // Clipping comes before background and clickable so the fill and ripple follow the 16dp
    // corners, and padding after clickable makes the padded area tappable.
    Row(
        modifier.clip(RoundedCornerShape(16.dp))
            .background(if (selected) c.accent else c.fillQuiet)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(text, color = if (selected) c.onAccent else c.text2, style = ImType.chip, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The optional icon follows the text and uses onAccent when selected.
        if (icon != null) ImIcon(icon, if (selected) c.onAccent else c.text3, 14.dp, Modifier.padding(start = 4.dp))
    }
}

/** The assistant's card: a rounded surface; a tap runs [onClick], a long press [onAction]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AssistantCard(onClick: () -> Unit, onAction: () -> Unit, padding: PaddingValues, minHeight: Dp, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalImColors.current
    // The outer padding sits before the clip, leaving margin outside the card; heightIn comes
    // before the inner padding, so a 64dp minimum includes the 12dp top and bottom padding.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 4.dp)
            .clip(RoundedCornerShape(ImRadius.card))
            .background(c.surface)
            .border(1.dp, c.border, RoundedCornerShape(ImRadius.card))
            .combinedClickable(onLongClick = onAction, onClick = onClick)
            .heightIn(min = minHeight)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = content,
    )
}

/** 选日子的网格：[labels] 的第 i 个是第 i + 1 天，选中的高亮，点一下切换。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DayGrid(labels: List<String>, selected: Set<Int>, onToggle: (Int) -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Days are 1-based: with seven labels the chips stand for days 1 to 7, and tapping the
        // first label reports 1.
        labels.forEachIndexed { i, label ->
            AssistantChip(label, (i + 1) in selected, { onToggle(i + 1) })
        }
    }
}

/** This and the delete below were stored with the send queue's helpers. */
internal suspend fun deleteSession(
    session: AssistantSession,
    api: AssistantApi,
    sessionList: MutableList<AssistantSession>,
) {
    // If the delete throws, nothing below runs: the list is untouched and no toast shows.
    api.http.delete("/assistant/sessions/${session.id}")
    // Every entry with the deleted id is removed, so duplicates go too; the toast shows only
    // after a successful delete.
    sessionList.removeAll { it.id == session.id }
    Toasts.show("已删除")
}

internal suspend fun deleteTask(
    task: AssistantTask,
    api: AssistantApi,
    taskList: MutableList<AssistantTask>,
) {
    // Same order as the session delete: server first, then every entry with this id is removed,
    // then the toast.
    api.http.delete("/assistant/tasks/${task.id}")
    taskList.removeAll { it.id == task.id }
    Toasts.show("已删除")
}
