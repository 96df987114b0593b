/*
 * Compose screens for moving chat history from one device to another. MigrateEntryScreen offers
 * the two ways in, and MigrateFlowScreen collects MigrateController.state and shows one page for
 * each state. Every way out goes through controller.reset() in a terminal state or
 * controller.cancel() in any other state, and only then calls onClose. ConfirmPage builds
 * MigrateOptions from its local selections and can swap itself for PickChats, which hands the
 * chosen ids back through a single callback. ShowCode, Progress, Waiting and Message each draw one
 * state, and CheckRow is the shared row for every option list.
 */
package im.app.ui.migrate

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.migrate.MigrateController
import im.app.ui.components.ImIcon
import im.app.ui.components.LoadingState
import im.app.ui.components.PrimaryButton
import im.app.ui.components.QrCode
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.Section
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.sectionPageColor
import im.app.ui.theme.Im
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.sync.migrate.MigrateOptions
import kotlinx.coroutines.delay

/**
 * Horizontal inset shared by page titles, buttons, rows and the divider start, so everything lines
 * up on one edge.
 */
val GUTTER = 16.dp

/**
 * Both rows pass checked = false and divider = false, so they act as plain tappable entries that
 * hand navigation to onShowCode or onScan.
 */
@Composable
fun MigrateEntryScreen(onBack: () -> Unit, onShowCode: () -> Unit, onScan: () -> Unit) {
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("聊天记录迁移", onBack)
        Section(first = true) {
            CheckRow("从另一台设备迁移", false, false, onShowCode)
            CheckRow("作为接收端", false, false, onScan)
        }
    }
}

@Composable
fun MigrateFlowScreen(controller: MigrateController, onClose: () -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // changes made in the background show up on return.
    val state by controller.state.collectAsStateWithLifecycle()
    val view = LocalView.current
    // Keep the screen on while the migrate flow is shown.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    // Terminal states may be left directly; any other state cancels the transfer first.
    val canClose = state is MigrateController.State.Done ||
        state is MigrateController.State.Failed ||
        state is MigrateController.State.NoLan
    // System back resets the controller in a terminal state and cancels it otherwise, and onClose
    // follows in both cases, so leaving this way always tells the controller first.
    BackHandler {
        if (canClose) {
            controller.reset()
        } else {
            controller.cancel()
        }
        onClose()
    }
    // Idle has nothing to draw, so the screen asks to close once through LaunchedEffect and
    // returns early; the Column below is never composed for Idle.
    if (state is MigrateController.State.Idle) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // close and cancel mirror the two BackHandler branches, so the app bar's back button behaves
    // exactly like system back.
    val close = {
        controller.reset()
        onClose()
    }
    val cancel = {
        controller.cancel()
        onClose()
    }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        SecondaryAppBar("聊天记录迁移", if (canClose) close else cancel)
        // Idle was already handled by the early return; its empty branch only keeps this when over
        // the state type exhaustive.
        when (val value = state) {
            MigrateController.State.Idle -> {}
            MigrateController.State.NoLan -> {
                Message("请先连接 Wi-Fi，两台设备要在同一个网络里", "知道了", close)
            }
            is MigrateController.State.ShowingCode -> ShowCode(value, cancel)
            MigrateController.State.Connecting -> Waiting("正在连接…", cancel)
            is MigrateController.State.AwaitPeerConfirm -> {
                Waiting("请在 ${value.peerName} 上确认", cancel)
            }
            is MigrateController.State.Confirm -> ConfirmPage(value, controller::confirm, cancel)
            MigrateController.State.Preparing -> Waiting("正在准备…", cancel)
            is MigrateController.State.Running -> Progress(value, cancel)
            is MigrateController.State.Done -> {
                Message("迁移完成：${value.convs} 个聊天、${value.msgs} 条消息", "完成", close)
            }
            is MigrateController.State.Failed -> Message(value.text, "完成", close)
        }
    }
}

@Composable
internal fun ConfirmPage(
    confirm: MigrateController.State.Confirm,
    onConfirm: (MigrateOptions) -> Unit,
    onCancel: () -> Unit,
) {
    // All choices live in remember, so they reset whenever ConfirmPage leaves composition; the
    // picker result replaces selectedChats as a whole set.
    var allChats by remember { mutableStateOf(true) }
    var chatPickerOpen by remember { mutableStateOf(false) }
    var selectedChats by remember { mutableStateOf<Set<String>>(emptySet()) }
    var range by remember { mutableStateOf(Range.ALL) }
    var includeMedia by remember { mutableStateOf(true) }
    // While the picker is open it replaces the whole page. An empty result switches back to all
    // chats: clearing every pick and tapping done leaves allChats = true and selectedChats empty.
    if (chatPickerOpen) {
        PickChats(confirm.options, selectedChats) {
            selectedChats = it
            chatPickerOpen = false
            allChats = it.isEmpty()
        }
        return
    }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Text(
                "迁移到：${confirm.peerName}",
                modifier = Modifier.padding(horizontal = GUTTER, vertical = 16.dp),
                color = LocalImColors.current.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = ImType.title,
            )
            Section(title = "聊天", first = true) {
                // Choosing all chats keeps selectedChats, so reopening the picker starts from the
                // earlier picks; MigrateOptions ignores them while allChats is true.
                CheckRow("全部聊天", allChats, true) { allChats = true }
                CheckRow("选择聊天", !allChats, false) { chatPickerOpen = true }
            }
            Section(title = "时间范围") {
                // Every time-range row except the last draws a divider; with three entries,
                // indices 0 and 1 would get one and index 2 would not.
                Range.entries.forEachIndexed { index, option ->
                    CheckRow(option.label, range == option, index < Range.entries.lastIndex) { range = option }
                }
            }
            Section {
                // This row flips the flag on each tap instead of selecting a fixed value.
                CheckRow("迁移图片、视频和文件", includeMedia, false) { includeMedia = !includeMedia }
            }
        }
        // The buttons sit outside the scrolling column, pinned under it and above the navigation
        // bar.
        Column(Modifier.navigationBarsPadding().padding(GUTTER)) {
            PrimaryButton(
                "开始迁移",
                {
                    // chatIds = null stands for every chat; otherwise the picked id set is sent.
                    onConfirm(
                        MigrateOptions(
                            cids = if (allChats) null else selectedChats.map { it.toLong() }.toSet(),
                            sinceTs = range.since(System.currentTimeMillis()),
                            withFiles = includeMedia,
                        ),
                    )
                },
                Modifier.fillMaxWidth(),
                enabled = allChats || !selectedChats.isEmpty(),
            )
            Spacer(Modifier.height(10.dp))
            SecondaryButton("取消", onCancel, Modifier.fillMaxWidth())
        }
    }
}

@Composable
internal fun PickChats(options: List<MigrateController.ConvOption>, initial: Set<String>, onDone: (Set<String>) -> Unit) {
    // selected is seeded from initial only once; later changes to initial are ignored while the
    // picker stays composed.
    var selected by remember { mutableStateOf(initial) }
    // System back hands the current selection back instead of leaving the flow.
    BackHandler { onDone(selected) }
    Column(Modifier.fillMaxSize()) {
        Text(
            "选择要迁移的聊天",
            modifier = Modifier.padding(horizontal = GUTTER, vertical = 16.dp),
            color = LocalImColors.current.text,
            style = ImType.title,
        )
        LazyColumn(Modifier.weight(1f).background(LocalImColors.current.surface)) {
            // A tap toggles the row's id: it is removed if present and added if absent.
            itemsIndexed(options) { index, option ->
                CheckRow(option.title, option.cid.toString() in selected, index < options.lastIndex) {
                    selected = if (option.cid.toString() in selected) selected - option.cid.toString() else selected + option.cid.toString()
                }
            }
        }
        Row(Modifier.navigationBarsPadding().padding(GUTTER)) {
            // The toggle compares sizes only. With 5 options and 5 picked, it shows the clear
            // label and empties the set; otherwise it selects every option id. With no options the
            // sizes match at 0, so the clear label shows.
            SecondaryButton(
                if (selected.size == options.size) "全不选" else "全选",
                {
                    selected = if (selected.size == options.size) emptySet() else options.map { it.cid.toString() }.toSet()
                },
                Modifier.weight(1f),
            )
            Spacer(Modifier.width(10.dp))
            // The label carries the live count, so three picks show 3 in the parentheses.
            PrimaryButton("完成（${selected.size}）", { onDone(selected) }, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ShowCode(showing: MigrateController.State.ShowingCode, onCancel: () -> Unit) {
    // Self-ticking clock so the countdown updates every second.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on showing.code, so a new code restarts the ticker, and the loop stops
    // when the effect leaves composition.
    LaunchedEffect(showing.code) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Whole seconds left, rounded down and never negative: expiresAt 90 500 ms ahead gives 90, and
    // any time past expiry gives 0.
    val remaining = ((showing.expiresAt - now) / 1000).coerceAtLeast(0)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = GUTTER),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        // The white padded box gives the QR code a light margin whatever the theme's page color.
        Box(
            modifier = Modifier.background(Color.White).padding(12.dp),
        ) { QrCode(showing.code, 220.dp) }
        Spacer(Modifier.height(20.dp))
        Text("用另一台设备上的西克兔扫一扫", color = LocalImColors.current.text, style = ImType.title)
        Spacer(Modifier.height(8.dp))
        // Minutes and zero-padded seconds: 125 seconds remaining shows as 2:05.
        val mins = remaining / 60
        val secs = remaining % 60
        Text(
            "%d:%02d 后失效".format(mins, secs),
            color = LocalImColors.current.text3,
            style = ImType.caption,
        )
        Spacer(Modifier.height(32.dp))
        SecondaryButton("取消", onCancel, Modifier.fillMaxWidth())
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Progress(running: MigrateController.State.Running, onCancel: () -> Unit) {
    val p = running.progress
    Column(
        Modifier.fillMaxSize().padding(horizontal = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // 1-based "currently on i of total"; once every chat is done the remaining phase moves files.
        val i = if (p.convTotal == 0) 0 else (p.convDone + 1).coerceAtMost(p.convTotal)
        val label =
            if (p.convDone >= p.convTotal && p.convTotal > 0) {
                "正在迁移文件"
            } else {
                "正在迁移 第 $i / ${p.convTotal} 个聊天"
            }
        Text(label, color = Im.colors.text, style = ImType.body)
        Spacer(Modifier.height(16.dp))
        LinearProgressIndicator(
            progress = { if (p.convTotal == 0) 0f else p.convDone.toFloat() / p.convTotal },
            modifier = Modifier.fillMaxWidth(),
            color = Im.colors.accent,
            trackColor = Im.colors.border,
            strokeCap = StrokeCap.Butt,
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "迁移期间请保持两台设备亮屏、不要离开这个页面",
            color = Im.colors.text3,
            style = ImType.caption,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        SecondaryButton("取消", onCancel, Modifier.fillMaxWidth())
        // In a column centered by Arrangement.Center, this trailing 80 dp spacer lifts the visible
        // content by about 40 dp.
        Spacer(Modifier.height(80.dp))
    }
}

@Composable
internal fun Waiting(text: String, onCancel: () -> Unit) {
    // LoadingState fills the Box while the cancel button is anchored to the bottom edge above the
    // navigation bar.
    Box(Modifier.fillMaxSize()) {
        LoadingState(text)
        SecondaryButton(
            "取消",
            onCancel,
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(GUTTER),
        )
    }
}

@Composable
internal fun Message(text: String, buttonText: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(text, color = LocalImColors.current.text, style = ImType.body, textAlign = TextAlign.Center)
        Spacer(Modifier.height(28.dp))
        // As in Progress, the 80 dp spacer below shifts the centered text and button upward.
        PrimaryButton(buttonText, onClick, Modifier.fillMaxWidth())
        Spacer(Modifier.height(80.dp))
    }
}

/** Tappable row with a trailing check mark and an optional divider below it. */
@Composable
internal fun CheckRow(
    label: String,
    checked: Boolean,
    divider: Boolean,
    onClick: () -> Unit,
) {
    // The surface background sits on the outer Column, so the divider's start inset shows the
    // surface color rather than the page color.
    Column(Modifier.background(Im.colors.surface)) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = ROW_HEIGHT)
                .clickable(onClick = onClick)
                .padding(horizontal = GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label the leftover width and a single ellipsized line, so long
            // titles never push the check mark off the row.
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = Im.colors.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = ImType.panel,
            )
            if (checked) {
                ImIcon(R.drawable.ic_check, Im.colors.accent, 20.dp)
            }
        }
        if (divider) {
            Box(
                Modifier.fillMaxWidth().padding(start = GUTTER)
                    .height(0.5.dp).background(Im.colors.border),
            )
        }
    }
}

/** 迁移的时间范围。 */
enum class Range(val label: String, val days: Long) {
    ALL("全部", 0L),
    MONTH("最近一个月", 30L),
    YEAR("最近一年", 365L);

    /** 从什么时候起的消息；全部时为 null。 */
    fun since(now: Long): Long? = if (days == 0L) null else now - days * 24 * 3600_000L
}
