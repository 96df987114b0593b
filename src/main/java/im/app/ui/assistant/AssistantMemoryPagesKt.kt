/*
 * Two Compose screens for the assistant's memory: a history of recent changes and a form to create
 * or edit one memory. The history page fetches changes through AssistantMemoryUi.listChanges
 * whenever reloadTick is bumped. It folds entries that share a nonzero group into one ChangeCard,
 * filters cards by the main entry's source, inserts day headers, and renders each card with
 * ChangeCardView. A card's button inverts every id in its group and then bumps reloadTick to
 * refetch. The edit page keeps its draft fields in saveable state and rebuilds a Save draft
 * through AssistantMemoryUi.save on every recomposition; that one comparison against Unchanged
 * decides both whether the save button is enabled and whether back asks to discard.
 */
package im.app.ui.assistant

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.AskDialog
import im.app.ui.components.EmptyState
import im.app.ui.components.ImSwitch
import im.app.ui.components.ImTextField
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SmallButton
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.AssistantMemoryUi.Category
import im.core.presentation.AssistantMemoryUi.ChangeCard
import im.core.protocol.AssistantMemory
import im.core.protocol.AssistantMemoryChange
import im.data.network.AssistantApi
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

/**
 * Shows only the 24-hour time on each card, because the day header above the card already gives
 * the date.
 */
private val HHMM = DateTimeFormatter.ofPattern("HH:mm")

/** 变更记录页：按日分组列出最近改动，每条可「撤销 / 放回来」。 */
@Composable
internal fun AssistantMemoryChangesPage(
    api: AssistantApi,
    onUndone: () -> Unit,
    onOff: () -> Unit,
    openSession: (Long) -> Unit,
    onBack: () -> Unit,
) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // Filled only by a successful load, which clears it and then adds the fresh list, so the old
    // and new lists are never mixed.
    val changes = remember { mutableStateListOf<AssistantMemoryChange>() }
    // Set to Loading only on first composition; later reloads never set it back, so the current
    // list stays visible while a refetch runs.
    var load by remember { mutableStateOf<Load>(Load.Loading) }
    var reloadTick by remember { mutableIntStateOf(0) }
    // Saveable, so the chosen filter survives configuration changes; the keys come from
    // SOURCE_FILTERS, and an empty key matches every card.
    var source by rememberSaveable { mutableStateOf("") }      // 来源筛选（""=全部）
    // Prevents overlapping invert calls: a tap while an invert is running does nothing.
    var undoing by remember { mutableStateOf(false) }
    val zone = remember { ZoneId.systemDefault() }
    BackHandler(onBack = onBack)
    // Runs once on entry and again on every reloadTick increment, from the retry button or after
    // an invert.
    LaunchedEffect(reloadTick) {
        // A null result means offline: the page switches to the offline state and the caller is
        // told, while the list keeps its previous contents.
        when (val l = AssistantMemoryUi.listChanges(api)) {
            null -> { load = Load.Offline; onOff() }
            else -> { changes.clear(); changes.addAll(l.items); load = Load.Ready(Unit) }
        }
    }
    // Read once per recomposition, so day grouping, date labels and reclaim dates in one pass all
    // use the same instant.
    val now = System.currentTimeMillis()
    // 同组改动折成一张卡：有 merge 条时以它为主条，其余条的旧标题列为并入项
    val cards = ArrayList<ChangeCard>()
    // Holds the group ids already turned into cards, so a nonzero group yields exactly one card,
    // placed where its first member appears in the list.
    val groups = LinkedHashSet<Long>()
    for (c in changes) {
        // Group 0 marks an ungrouped entry: it becomes its own main entry, with no merged titles
        // and only its own id.
        if (c.group == 0L) {
            cards.add(ChangeCard(c, emptyList(), listOf(c.id)))
        } else if (groups.add(c.group)) {
            // Members are collected from the whole list, so entries that appear later in the same
            // group still fold into this card.
            val members = changes.filter { it.group == c.group }
            // Example: the group holds [update A, merge B, archive C], so B becomes the main entry
            // and the titles from A's and C's before snapshots are listed as merged.
            val main = members.firstOrNull { it.op == "merge" } ?: c
            // The identity check leaves out only the main object. Members with no before snapshot
            // add nothing, and a blank title falls back to the snapshot's text.
            val merged = members.filter { it !== main }
                .mapNotNull { it.before?.let { b -> b.title.ifBlank { b.text } } }
            // Carries every member id, so undoing the card reverses the whole group, not just the
            // entry that is shown.
            cards.add(ChangeCard(main, merged, members.map { it.id }))
        }
    }
    // 来源筛选只筛主条的来源（sub 折叠不参与）
    val shown = if (source.isEmpty()) cards else
        cards.filter { it.main.source == source }
    Column(Modifier.fillMaxSize().background(colors.surface, RectangleShape)) {
        SecondaryAppBar(title = "最近改动", onBack = onBack)
        when (val l = load) {
            Load.Loading -> LoadingState()
            // Retry only bumps reloadTick, which restarts the LaunchedEffect fetch.
            Load.Offline -> EmptyState(
                icon = R.drawable.ic_cloud_off, title = "网络不可用",
                actionLabel = "重试", onAction = { reloadTick++ },
            )
            is Load.Ready<*> -> Column(Modifier.fillMaxSize()) {
                // 来源筛选 chip
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                        .padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each pair is a filter key and its label. Tapping one changes source, which
                    // refilters the cards already loaded without fetching again.
                    for ((k, label) in AssistantMemoryUi.SOURCE_FILTERS) {
                        AssistantChip(
                            text = label, selected = source == k,
                            onClick = { source = k }, icon = null,
                        )
                    }
                }
                // Empty either when nothing was loaded or when the chosen source matches no card;
                // both cases show the same message.
                if (shown.isEmpty()) {
                    EmptyState(icon = R.drawable.ic_history, title = "最近 30 天没有改动")
                } else {
                    // 按改动日分组：今天 / 昨天 / 具体日期
                    val rows = buildList<ChangeRow> {
                        // Holds the label of the last header added; a new header goes in only when
                        // the label changes, so consecutive cards from the same day share one
                        // header.
                        var day = ""
                        for (card in shown) {
                            val created = card.main.createdAt
                            // Counts calendar days in the device zone, not 24-hour spans. Example:
                            // a change at 23:50 yesterday viewed at 00:10 today gives 1, so it
                            // shows "昨天".
                            val days = ChronoUnit.DAYS.between(
                                Instant.ofEpochMilli(created).atZone(zone).toLocalDate(),
                                Instant.ofEpochMilli(now).atZone(zone).toLocalDate(),
                            )
                            // Any count other than 0 or 1, including a negative one for a
                            // timestamp after now, falls through to the formatted date.
                            val d = when (days) {
                                0L -> "今天"
                                1L -> "昨天"
                                else -> AssistantMemoryUi.date(created, now, zone)
                            }
                            if (d != day) { add(ChangeRow.Day(d)); day = d }
                            add(ChangeRow.Item(card))
                        }
                    }
                    LazyColumn(Modifier.fillMaxSize()) {
                        for (row in rows) when (row) {
                            is ChangeRow.Day -> item(key = "d-${row.text}") {
                                Text(
                                    row.text,
                                    Modifier.padding(PAGE_GUTTER, 8.dp).semantics { heading() },
                                    color = colors.text3, style = ImType.tag,
                                )
                            }
                            is ChangeRow.Item -> item(key = "c-${row.card.main.id}") {
                                ChangeCardView(
                                    card = row.card, now = now, zone = zone,
                                    // 撤销 / 放回来 = 同一反向操作，作用于整组 id
                                    onInvert = {
                                        if (!undoing) scope.launch {
                                            undoing = true
                                            // Sends the whole group's ids. The same reverse
                                            // operation serves as 撤销 for normal changes and 放回来
                                            // for archived or deleted ones.
                                            when (AssistantMemoryUi.invert(api, row.card.ids)) {
                                                // Ok refetches and notifies the caller. Gone only
                                                // refetches so the card shows its current state.
                                                // Offline notifies the caller and leaves the list as
                                                // it is.
                                                AssistantMemoryUi.Invert.Ok -> { reloadTick++; onUndone() }
                                                AssistantMemoryUi.Invert.Gone -> reloadTick++
                                                AssistantMemoryUi.Invert.Offline -> onOff()
                                            }
                                            // Cleared after every returned outcome, which lets the
                                            // next tap through.
                                            undoing = false
                                        }
                                    },
                                    openSession = openSession,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One flattened row of the history list: a day header or a change card, so a single LazyColumn can
 * emit both.
 */


/** 一条改动：来源标 + 动作 + 时间 + 正文 + 文本差 + [撤销]/[放回来] +「来自对话 ›」。
 *  已撤销条目显示「已撤销」。 */
@Composable
internal fun ChangeCardView(
    card: ChangeCard,
    now: Long,
    zone: ZoneId,
    onInvert: () -> Unit,
    openSession: (Long) -> Unit,
) {
    val colors = LocalImColors.current
    val m = card.main
    // Archive and delete are treated alike: both get the 放回来 button and the 30-day reclaim line.
    val archived = m.op == "archive" || m.op == "delete"
    // The merge count adds the main entry to the merged titles. Example: two merged titles give
    // "合并 3 条".
    val kindLabel = when (m.op) {
        "update" -> "更新"; "create" -> "新加"
        "archive" -> "归档"; "delete" -> "删除"
        "pin" -> "设为常驻"; "unpin" -> "取消常驻"
        "merge" -> "合并 ${card.merged.size + 1} 条"
        else -> "改动"
    }
    Column(
        Modifier.fillMaxWidth()
            .padding(start = PAGE_GUTTER, end = PAGE_GUTTER, bottom = 10.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, colors.border, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SourceTag(m.source)
            Spacer(Modifier.width(6.dp))
            // The weight pushes the time to the right edge of the row.
            Text(kindLabel, Modifier.weight(1f), color = colors.text2, style = ImType.caption)
            Text(
                Instant.ofEpochMilli(m.createdAt).atZone(zone).format(HHMM),
                color = colors.text3, style = ImType.note,
            )
        }
        val after = m.after
        val before = m.before
        // Prefers the after snapshot and falls back to before when there is no after (a deletion,
        // for example); within a snapshot a blank title falls back to the text. With both
        // snapshots missing, the title is empty.
        val bodyTitle: String = if (after == null && before == null) "" else
            (if (after != null) after.title.ifBlank { after.text } else before!!.title.ifBlank { before.text })
        Text(
            bodyTitle, Modifier.padding(top = 10.dp),
            color = if (after == null) colors.text3 else colors.text, style = ImType.card,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        // 文本差：更新时划掉旧文
        if (m.op == "update" && before != null && before.text != after?.text) {
            // Shows the old text struck through, only for updates whose text actually changed.
            Text(
                before.text,
                Modifier.padding(top = 4.dp),
                color = colors.text3, style = ImType.caption.copy(
                    textDecoration = TextDecoration.LineThrough,
                ),
            )
        }
        // The after text is used only when it is non-blank, and it is dropped when it equals
        // bodyTitle. This stops the text showing twice when a blank title fell back to it.
        val bodyText: String? = (if (after != null && !after.text.isNullOrBlank())
            after.text else null)?.takeIf { it != bodyTitle }
        // Pin and unpin change only the pinned flag, so their body text is hidden.
        if (bodyText != null && m.op != "pin" && m.op != "unpin") {
            Text(
                bodyText, Modifier.padding(top = 2.dp), colors.textBody,
                style = ImType.panel.copy(fontWeight = FontWeight.Normal),
            )
        }
        // merge 卡：列出并入的旧条
        if (card.merged.isNotEmpty())
            Text(
                "并进来的：${card.merged.joinToString("、") { it }}",
                Modifier.padding(top = 6.dp), color = colors.text3, style = ImType.caption,
            )
        // 放回时效：归档 / 删除类 30 天后彻底删除
        val reclaim = when {
            // Thirty days in milliseconds is 30 × 86,400,000 = 2,592,000,000. For example, an
            // entry archived on day D shows the date of D+30 followed by 彻底删除.
            m.op == "archive" -> AssistantMemoryUi.date(m.createdAt + 30L * 86_400_000L, now, zone) + " 彻底删除"
            m.op == "delete" -> AssistantMemoryUi.date(m.createdAt + 30L * 86_400_000L, now, zone) + " 彻底删除"
            else -> null
        }
        if (reclaim != null)
            Text(reclaim, Modifier.padding(top = 4.dp), color = colors.text3, style = ImType.caption)
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only a positive sessionId gets the link to its conversation; otherwise the Spacer
            // takes the weight, which keeps the button right-aligned.
            if (m.sessionId > 0L)
                Text(
                    "来自对话：${m.sessionTitle} ›",
                    Modifier.weight(1f)
                        .clickable { openSession(m.sessionId) },
                    color = colors.link, style = ImType.caption,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            else Spacer(Modifier.weight(1f))
            // An undone entry shows a label instead of a button, so it cannot be inverted again
            // from this card.
            if (m.undone) {
                Text("已撤销", color = colors.text4, style = ImType.caption)
            } else when {
                // Both buttons call the same onInvert; only the label differs, set by whether the
                // entry was archived or deleted.
                archived ->
                    SmallButton(label = "放回来", onClick = onInvert)
                else ->
                    SmallButton(label = "撤销", onClick = onInvert)
            }
        }
    }
}

/** 来源标：auto 用主色浅底，tidy 用描边，其余灰底。 */
@Composable
internal fun SourceTag(source: String) {
    val colors = LocalImColors.current
    val shape = RoundedCornerShape(5.dp)
    // The background is a plain rectangle; the clip applied before it gives the tag its rounded
    // corners, and the tidy border uses the same shape.
    val look = when (source) {
        "auto" -> Modifier.background(colors.accent.copy(alpha = 0.1f), RectangleShape)
        "tidy" -> Modifier.border(1.dp, colors.borderStrong, shape)
        else -> Modifier.background(colors.fillQuiet, RectangleShape)
    }
    // Clip comes first so the rectangular background from look is cut to the rounded shape.
    Box(Modifier.clip(shape).then(look).padding(horizontal = 6.dp, vertical = 2.dp)) {
        Text(
            AssistantMemoryUi.source(source),
            color = if (source == "auto") colors.accent else colors.text2,
            style = ImType.tag,
        )
    }
}

/** 编辑页表单字段标题。 */
@Composable
internal fun Label(text: String, top: Dp = 0.dp) {
    // Every field label keeps 8dp of space below it; callers pass the top gap, such as 18dp
    // between fields.
    Text(
        text, Modifier.padding(top = top, bottom = 8.dp),
        color = LocalImColors.current.text4, style = ImType.fieldLabel,
    )
}

/** 编辑页：新建/编辑复用，显式保存。*/
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AssistantMemoryEditPage(
    api: AssistantApi,
    existing: AssistantMemory?,
    categories: List<Category>,
    onSaved: (AssistantMemory) -> Unit,
    onConflict: () -> Unit,
    onOff: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = LocalImColors.current
    val scope = rememberCoroutineScope()
    // Starts at the index found by categoryIndex. An index outside categories, where getOrNull
    // returns null, means a custom category with a typed name.
    var catIndex by rememberSaveable {
        mutableIntStateOf(AssistantMemoryUi.categoryIndex(existing, categories))
    }
    // Used only while catIndex falls outside categories; it then becomes a "custom" Category in
    // the draft.
    var customName by rememberSaveable { mutableStateOf("") }
    // The title, text and pinned fields start from the existing memory, or empty and false when
    // creating a new one.
    var title by rememberSaveable { mutableStateOf(existing?.title ?: "") }
    var text by rememberSaveable { mutableStateOf(existing?.text ?: "") }
    var pinned by rememberSaveable { mutableStateOf(existing?.pinned ?: false) }
    var askDiscard by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // 常驻记忆字数上限更紧
    val maxChars = if (pinned) 100 else 500
    // 保存中不响应返回；有未保存的改动先确认放弃
    fun back() {
        // While a save is running, back does nothing, from both the system back gesture and the
        // app bar arrow.
        if (saving) return
        // Builds the same draft as the save button and counts any result other than Unchanged as
        // unsaved edits.
        val changed = AssistantMemoryUi.save(
            existing ?: AssistantMemory(0), categories.getOrNull(catIndex) ?: Category("custom", customName), title, text, pinned,
        ) != AssistantMemoryUi.Save.Unchanged
        // With unsaved edits, back opens the discard dialog; otherwise the page leaves at once.
        if (changed) askDiscard = true else onBack()
    }
    // Registered with no condition, so system back on this page always goes through back().
    BackHandler { back() }

    Column(
        Modifier.fillMaxSize()
            .background(colors.surface, RectangleShape)
            // IME 上推整页
            .imePadding(),
    ) {
        SecondaryAppBar(
            title = "编辑记忆",
            onBack = ::back,
            actions = {
                val barColors = LocalImColors.current
                val draft = AssistantMemoryUi.save(
                    existing ?: AssistantMemory(0), categories.getOrNull(catIndex) ?: Category("custom", customName),
                    title, text, pinned,
                )
                val dirty = !saving && draft != AssistantMemoryUi.Save.Unchanged
                // 强制语义色
                TextButton(
                    onClick = {
                        val expectVer = existing?.ver ?: 0
                        scope.launch {
                            // Setting this disables the button, because dirty requires !saving,
                            // and it also blocks back().
                            saving = true
                            // Sends the existing version as the expected one, or 0 for a new
                            // memory; the last argument is the memory being edited, null for a create.
                            when (val r = AssistantMemoryUi.commitSave(
                                api, draft, expectVer, existing,
                            )) {
                                is SaveResult.Saved -> onSaved(r.memory)
                                // Conflict and Offline clear saving so the user can retry. Saved
                                // and Queued leave saving set, since the page then exits through a
                                // callback.
                                SaveResult.Conflict -> { saving = false; onConflict() }
                                SaveResult.Offline -> { saving = false; onOff() }
                                // A queued save exits directly through onBack, skipping the
                                // discard check.
                                SaveResult.Queued -> onBack()
                            }
                        }
                    },
                    enabled = dirty,
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = androidx.compose.ui.graphics.Color.Transparent,
                        contentColor = if (dirty) barColors.link else barColors.text3,
                        disabledContentColor = barColors.text3,
                    ),
                ) { Text("保存", style = ImType.button) }
            },
        )
        // The weight gives the form all the height left under the app bar, and the form scrolls on
        // its own.
        Column(
            Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(PAGE_GUTTER, 16.dp),
        ) {
            // 类别单选
            Label("类别")
            // Capped at 132dp with its own scroll, so a long category list scrolls inside the chip
            // area instead of pushing the fields down.
            FlowRow(
                Modifier.fillMaxWidth().heightIn(max = 132.dp).verticalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for ((i, cat) in categories.withIndex()) {
                    AssistantChip(
                        text = cat.title, selected = catIndex == i,
                        onClick = { catIndex = i }, icon = null,
                    )
                }
            }
            // 未选中已有类别时手填类别名（保存为 custom）
            if (categories.getOrNull(catIndex) == null) {
                // A Spacer with only top padding, used here as a 10dp gap.
                Spacer(Modifier.padding(top = 10.dp))
                // Appears only in custom-category mode and edits customName.
                ImTextField(
                    value = customName, onValueChange = { customName = it },
                    placeholder = "请输入",
                )
            }
            Label("标题", 18.dp)
            ImTextField(
                value = title, onValueChange = { title = it },
                placeholder = if (pinned) "选填" else "请输入",
            )
            Label("内容", 18.dp)
            ImTextField(
                value = text, onValueChange = { text = it },
                placeholder = "请输入", singleLine = false, minHeight = 120.dp, maxLines = 8,
            )
            // 字数计数：超出上限标红
            Text(
                "${AssistantMemoryUi.length(text)}/$maxChars",
                Modifier.fillMaxWidth().padding(top = 6.dp),
                color = if (AssistantMemoryUi.length(text) > maxChars) colors.danger else colors.text4,
                style = ImType.caption,
                textAlign = TextAlign.End,
            )
            // 常驻开关
            Row(
                Modifier.fillMaxWidth().heightIn(min = ROW_HEIGHT).padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("常驻", Modifier.weight(1f), color = colors.text, style = ImType.panel)
                // Toggling pinned switches the limit between 100 and 500 characters, which at once
                // changes the counter's limit and its warning colour.
                ImSwitch(checked = pinned, onCheckedChange = { pinned = it })
            }
        }
    }
    // Confirm closes the dialog and leaves without saving; dismiss only closes it and keeps the
    // draft.
    if (askDiscard) AskDialog(
        title = null,
        body = "放弃这次编辑？",
        confirm = "放弃",
        cancel = "继续编辑",
        onConfirm = { askDiscard = false; onBack() },
        onDismiss = { askDiscard = false },
    )

}
