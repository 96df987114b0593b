/*
 * Loads the assistant usage for an account session and shows a loading, offline or ready page,
 * with retry done by bumping a key that restarts the loading effect. Once loaded, the usage flows
 * down into a scrolling body: a card with a ring gauge for today against the daily limit plus
 * monthly stats, a 30-day bar chart, and, only when tenant data exists, an enterprise block with
 * its own bar chart and a top-five ranking. The bar chart keeps a selected-bar index that two
 * pointer handlers write and a delayed effect clears. Its hit testing and drawing share the same
 * lane constants and slot arithmetic, so both must change together.
 */
package im.app.ui.assistant

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.Avatar
import im.app.ui.components.EmptyState
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SecondaryAppBar
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.AssistantUsageUi.BarChart
import im.core.presentation.AssistantUsageUi.GridLine
import im.core.presentation.CardUi
import im.core.protocol.AssistantTenantUsage
import im.core.protocol.AssistantTopUser
import im.core.protocol.AssistantUsage
import im.core.protocol.AssistantUsageDay
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Corner shape shared by the today card and the enterprise credits card so their borders match.
 */
private val CARD_SHAPE = RoundedCornerShape(14.dp)
internal val PLOT_HEIGHT = 140.dp
/**
 * Strip reserved above the plot where the selected bar's value is drawn.
 */
internal val TIP_LANE = 28.dp
/**
 * Strip below the plot that holds the x-axis date labels.
 */
internal val AXIS_LANE = 18.dp
/**
 * Right-hand strip kept free for grid-line labels; it is subtracted from the width both when
 * mapping touches to bars and when drawing, so those two calculations stay aligned.
 */
internal val LABEL_WIDTH = 34.dp

/**
 * 助手用量页：今日用量、近 30 天柱图，以及企业积分（有租户数据时）。
 *
 * @param session  账号会话。
 * @param onBack   返回。
 * @param onOff    交给加载流程的下线回调。
 */
@Composable
fun AssistantUsageScreen(
    session: AccountSession?,
    onBack: () -> Unit,
    onOff: () -> Unit,
) {
    val colors = LocalImColors.current
    // Remembered across recompositions and starts as Loading, so the first frame shows the spinner
    // before the effect has run.
    val load = remember { mutableStateOf<Load>(Load.Loading) }
    /** 递增即触发重新加载。 */
    val reloadKey = remember { mutableIntStateOf(0) }
    // Runs on first composition and again each time reloadKey or session changes, and Compose cancels any
    // earlier run. Resetting to Loading first makes a retry show the spinner again instead of the
    // stale offline page.
    LaunchedEffect(reloadKey.intValue, session) {
        load.value = Load.Loading
        // The session and the offline callback are handed to the loader, which stores Ready with
        // the usage, or Offline when the request fails.
        if (session != null) loadAssistantUsage(load, session, onOff)
    }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SecondaryAppBar("用量", onBack = onBack)
        // Ready holds the value untyped, so it is cast to AssistantUsage before being passed to
        // the body.
        when (val l = load.value) {
            Load.Loading -> LoadingState()
            Load.Offline -> EmptyState(
                icon = R.drawable.ic_cloud_off,
                title = "网络不可用",
                actionLabel = "重试",
                onAction = { reloadKey.intValue++ },
            )
            is Load.Ready<*> -> UsageBody(l.value as AssistantUsage)
        }
    }
}

// ─── body ────────────────────────────────────────────────────────────────────

@Composable
internal fun UsageBody(u: AssistantUsage) {
    // One vertical scroll covers all blocks, so the enterprise ranking scrolls together with the
    // personal sections.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = PAGE_GUTTER, vertical = 16.dp),
    ) {
        BlockTitle("今天")
        TodayCard(u)

        Spacer(Modifier.height(24.dp))

        // The trailing total is summed from the daily entries here rather than taken from
        // monthCredits. Locale.ROOT keeps the decimal point a dot, and %.1f rounds, e.g. 12.34 +
        // 0.5 = 12.84 is shown as 12.8.
        val monthCredits = u.days.sumOf { it.credits }
        BlockTitle("近 30 天", "共 ${String.format(Locale.ROOT, "%.1f", monthCredits)} 积分")
        // The personal chart gets the real daily limit, so a dashed limit line can appear; the
        // enterprise chart passes 0 instead.
        UsageBars(u.days, u.dailyLimit)

        // The enterprise section and its spacer are composed only when tenant is non-null.
        u.tenant?.let { t ->
            Spacer(Modifier.height(24.dp))
            TenantBlock(t)
        }
    }
}

/** 分块标题，右侧可带一行小字。 */
@Composable
internal fun BlockTitle(title: String, trailing: String? = null) {
    val c = LocalImColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes weight 1f, which pushes the optional trailing text to the right edge.
        Text(title, Modifier.weight(1f), color = c.text3, style = ImType.fieldLabel)
        if (trailing != null) {
            Text(trailing, color = c.text3, style = ImType.caption)
        }
    }
}

// ─── 「今天」 ────────────────────────────────────────────────────────────────

/**
 * 今日积分 + 日上限环形表（上限 ≤ 0 为不限，环不画进度）。
 * 右侧三项：本月已用 / 本月提问 / 平均每次。
 */
@Composable
internal fun TodayCard(u: AssistantUsage) {
    val c = LocalImColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, c.border, CARD_SHAPE)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(88.dp), contentAlignment = Alignment.Center) {
            // Sweep is the share of the limit used, in degrees: today 3 with limit 4 gives 0.75 ×
            // 360 = 270. It stays 0 for an unlimited limit (≤ 0) or no usage, and the coercion
            // stops at a full ring when today exceeds the limit.
            val sweep = if (u.dailyLimit <= 0.0 || u.today <= 0.0) 0f
            else (u.today / u.dailyLimit).coerceIn(0.0, 1.0).toFloat() * 360f
            Canvas(Modifier.matchParentSize()) {
                val stroke = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round)
                // Insetting by half the stroke and shrinking the arc by a full stroke width keeps
                // the round-capped stroke inside the 88dp box instead of clipping at its edges.
                val inset = stroke.width / 2f
                val arcSize = Size(size.width - stroke.width, size.height - stroke.width)
                // The full track is always drawn first so the progress arc paints on top of it.
                drawArc(c.fillMute, 0f, 360f, false, Offset(inset, inset), arcSize, style = stroke)
                if (sweep > 0f) {
                    // Start angle -90 places the start at twelve o'clock, and a positive sweep
                    // runs clockwise.
                    drawArc(c.accent, -90f, sweep, false, Offset(inset, inset), arcSize, style = stroke)
                }
            }
            Column(
                Modifier.padding(horizontal = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    String.format(Locale.ROOT, "%.1f", u.today),
                    color = c.text,
                    maxLines = 1,
                    style = ImType.head.bold(),
                )
                // A limit of zero or below is shown as unlimited text; otherwise the limit follows
                // with one decimal.
                Text(
                    if (u.dailyLimit <= 0.0) "不限" else "/ 上限 " + String.format(Locale.ROOT, "%.1f", u.dailyLimit),
                    color = c.text3,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = ImType.caption,
                )
                // The warning appears from 90% of a positive limit: limit 10 and today 9 shows it,
                // while 8.9 does not.
                if (u.dailyLimit > 0.0 && u.today >= u.dailyLimit * 0.9) {
                    Text("快到上限", color = c.text, maxLines = 1, style = ImType.caption)
                }
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Stat("本月已用") {
                Amount(String.format(Locale.ROOT, "%.1f", u.month), "积分", ImType.rowTitle.bold())
            }
            Stat("本月提问") { Amount("${u.turnsMonth}", "次", ImType.rowTitle.bold()) }
            // A null average is shown as a dash instead of a number.
            Stat("平均每次") {
                Amount(
                    (if (u.turnsMonth > 0) u.month / u.turnsMonth else null)?.let { String.format(Locale.ROOT, "%.1f", it) } ?: "—",
                    "积分",
                    ImType.rowTitle.bold(),
                )
            }
        }
    }
}

@Composable
internal fun Stat(label: String, value: @Composable () -> Unit) {
    Column {
        val c = LocalImColors.current
        Text(label, color = c.text3, style = ImType.caption)
        value()
    }
}

/**
 * 数字 + 小号单位的统一拼法；单位用 caption 字号与 `text3` 色。
 */
@Composable
fun Amount(value: String, unit: String?, style: TextStyle, color: Color = LocalImColors.current.text) {
    // The unit is appended with a leading space in caption size and weight and text3 colour; a
    // null unit renders the value alone. The color parameter applies only to the value part.
    val c = LocalImColors.current
    Text(buildAnnotatedString {
        append(value)
        if (unit != null) withStyle(SpanStyle(color = c.text3, fontSize = ImType.caption.fontSize, fontWeight = ImType.caption.fontWeight)) { append(" $unit") }
    }, color = color, maxLines = 1, style = style)
}

// ─── 近 30 天 ────────────────────────────────────────────────────────────────

/**
 * 逐日积分柱图：纵轴两根刻度（峰值与一半），日限额线可选；按下或横拖显示当日数值。
 */
@Composable
internal fun UsageBars(days: List<AssistantUsageDay>, dailyLimit: Double) {
    val c = LocalImColors.current
    // Remembered per days and dailyLimit, so scaling and label text are recomputed only when the
    // data changes, not on each selection change.
    val chart = remember(days, dailyLimit) {
        val dataMax = days.maxOfOrNull { it.credits } ?: 0.0
        // 限额线只在 ≤ 1.5× 数据峰值时参与标尺
        val withLimit = dailyLimit > 0.0 && dataMax > 0.0 && dailyLimit <= 1.5 * dataMax
        // Worked example: peak 8 and limit 10 gives 10 ≤ 12, so scaleMax is 10, the limit line
        // sits at 1.0 and the peak grid at 0.8. With limit 20 the scale stays 8 and no limit line
        // is drawn.
        val scaleMax = when {
            dailyLimit <= 0.0 || dataMax <= 0.0 -> dataMax
            dailyLimit <= 1.5 * dataMax -> maxOf(dataMax, dailyLimit)
            else -> dataMax
        }
        // Each bar height is a 0..1 fraction of scaleMax, all zero when scaleMax is zero. X labels
        // go on the first, middle and last day; distinct collapses duplicates, so one day yields a
        // single label and two days yield indices 0 and 1.
        BarChart(
            bars = days.mapTo(ArrayList()) { d -> if (scaleMax <= 0.0) 0f else (d.credits / scaleMax).coerceIn(0.0, 1.0).toFloat() },
            // 两根刻度标数据峰值与其一半，峰值 = 0 就一根都不画
            grid = if (dataMax <= 0.0) emptyList() else listOf(
                GridLine((dataMax / scaleMax).toFloat(), String.format(Locale.ROOT, "%.1f", dataMax)),
                GridLine(((dataMax / 2) / scaleMax).toFloat(), String.format(Locale.ROOT, "%.1f", dataMax / 2)),
            ),
            limit = if (withLimit) GridLine((dailyLimit / scaleMax).toFloat(), "上限") else null,
            axis = if (days.isEmpty()) emptyList() else
                listOf(0, (days.size - 1) / 2, days.size - 1).distinct().let { shown -> days.indices.map { i -> if (i !in shown) "" else run {
                    val d = days[i].date
                    // 「年-月-日」只显示「月/日」，解析不了就原样显示
                    val parts = d.split('-')
                    // A date must split into exactly three dash-separated parts with numeric
                    // middle and last parts; toIntOrNull drops leading zeros, so parts 03 and 07
                    // become 3/7.
                    val month = if (parts.size == 3) parts[1].toIntOrNull() else null
                    val day = if (parts.size == 3) parts[2].toIntOrNull() else null
                    if (month == null || day == null) d else "$month/$day"
                } } },
        )
    }
    val measurer = rememberTextMeasurer()
    // 当前选中的柱，-1 为无
    val selected = remember(days) { mutableIntStateOf(-1) }
    // True while a finger is down; the clearing effect checks it so a bar held longer than the
    // delay stays selected.
    val pressing = remember { mutableStateOf(false) }
    // 每次松手递增，驱动下面的收起计时
    val releaseTick = remember { mutableIntStateOf(0) }
    // Each release increments the tick, which restarts this effect and cancels any pending delay.
    // The initial tick of 0 is skipped. After 1.5 s the selection clears, unless a new press has
    // started in the meantime.
    LaunchedEffect(releaseTick.intValue) {
        if (releaseTick.intValue > 0 && !pressing.value) {
            delay(1500)
            if (!pressing.value) selected.intValue = -1
        }
    }
    val count = days.size
    val modifier = Modifier
        .fillMaxWidth()
        .height(TIP_LANE + PLOT_HEIGHT + AXIS_LANE)
        .pointerInput(count) {
            // The detector is keyed on count so it restarts with the new slot width when the
            // number of days changes; an empty list installs no handler.
            if (count > 0) {
                // Slot width is the plot width divided by the day count, and the index is the
                // floored x over the slot, clamped: with a 300px plot and 30 days each slot is
                // 10px, so x = 125 selects bar 12, and touches over the label strip select the
                // last bar. tryAwaitRelease suspends until the finger lifts or the gesture is
                // cancelled.
                detectTapGestures(onPress = { pos ->
                    val slot = (size.width - LABEL_WIDTH.toPx()) / count
                    pressing.value = true
                    selected.intValue = (pos.x / slot).toInt().coerceIn(0, count - 1)
                    tryAwaitRelease()
                    pressing.value = false
                    releaseTick.intValue++
                })
            }
        }
        .pointerInput(count) {
            if (count > 0) {
                // Uses the same mapping as the tap handler so dragging and tapping select the same
                // bar for the same x.
                fun indexAt(x: Float): Int =
                    (x / ((size.width - LABEL_WIDTH.toPx()) / count)).toInt().coerceIn(0, count - 1)
                // Drag start, end and cancel update pressing and the release tick exactly as a tap
                // does. Each move is consumed so other pointer handlers do not act on it, and the
                // selection follows the finger.
                detectHorizontalDragGestures(
                    onDragStart = { pos ->
                        pressing.value = true
                        selected.intValue = indexAt(pos.x)
                    },
                    onDragEnd = {
                        pressing.value = false
                        releaseTick.intValue++
                    },
                    onDragCancel = {
                        pressing.value = false
                        releaseTick.intValue++
                    },
                ) { change, _ ->
                    change.consume()
                    selected.intValue = indexAt(change.position.x)
                }
            }
        }
    Canvas(modifier) {
        // Top to bottom: the tip lane, then the plot, then the axis lane. baseY is the plot
        // bottom, and a fraction f is drawn at baseY − plotHeight × f.
        val plotTop = TIP_LANE.toPx()
        val plotHeight = PLOT_HEIGHT.toPx()
        val plotWidth = size.width - LABEL_WIDTH.toPx()
        val baseY = plotTop + plotHeight
        val labelStyle = ImType.meta.copy(color = c.text4)
        // Solid grid lines are drawn before the bars so the bars paint over them.
        chart.grid.forEach { g ->
            gridLine(measurer, baseY - plotHeight * g.fraction, plotWidth, c.divider, g.label, labelStyle, null)
        }
        // The limit line is dashed 4dp on, 4dp off in a stronger colour than the grid so it reads
        // apart from the peak grid.
        chart.limit?.let { g ->
            gridLine(
                measurer, baseY - plotHeight * g.fraction, plotWidth, c.text3, g.label, labelStyle,
                PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
            )
        }
        if (count > 0) {
            // Each bar takes 60% of its slot and is centred, leaving 20% on each side: a 10px slot
            // gives a 6px bar starting 2px into the slot.
            val slot = plotWidth / count
            val barWidth = slot * 0.6f
            val sel = selected.intValue
            // With no selection every bar is full accent; otherwise only the selected bar stays
            // full and the rest drop to 45% alpha.
            chart.bars.forEachIndexed { i, top ->
                val h = plotHeight * top
                drawRect(
                    color = if (sel < 0 || i == sel) c.accent else c.accent.copy(alpha = 0.45f),
                    topLeft = Offset(slot * i + (slot - barWidth) / 2f, baseY - h),
                    size = Size(barWidth, h),
                )
            }
            // Labels are centred under their slot, then clamped to the plot so the first and last
            // labels do not run past the left edge or into the grid-label strip.
            chart.axis.forEachIndexed { i, label ->
                if (label.isEmpty()) return@forEachIndexed
                val result = measurer.measure(label, labelStyle)
                val x = (slot * i + slot / 2f - result.size.width / 2f)
                    .coerceIn(0f, (plotWidth - result.size.width).coerceAtLeast(0f))
                drawText(result, topLeft = Offset(x, baseY + 4.dp.toPx()))
            }
            // The range check covers both -1 (no selection) and an index outside the current list.
            if (sel in days.indices) {
                val tip = measurer.measure(String.format(Locale.ROOT, "%.1f", days[sel].credits), labelStyle)
                val x = (slot * sel + slot / 2f - tip.size.width / 2f)
                    .coerceIn(0f, (plotWidth - tip.size.width).coerceAtLeast(0f))
                // The value text is centred vertically inside the tip lane above the plot.
                drawText(tip, topLeft = Offset(x, (plotTop - tip.size.height) / 2f))
            }
        }
    }
}

// ─── 企业积分 ────────────────────────────────────────────────────────────────

/**
 * 企业可用积分、本月赠送/剩余明细与赠送使用进度，随后是企业近 30 天柱图与本月前 5 名排行。
 */
@Composable
internal fun TenantBlock(t: AssistantTenantUsage) {
    val c = LocalImColors.current
    BlockTitle("企业积分")
    Column(Modifier.fillMaxWidth().border(1.dp, c.border, CARD_SHAPE).padding(16.dp)) {
        Text("企业可用", color = c.text3, style = ImType.caption)
        // Available credits go through CardUi.credits, while the three grant cells below format
        // with %.1f themselves.
        Amount(CardUi.credits(t.available), "积分", ImType.display.bold())
        Spacer(Modifier.height(14.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth()) {
            GrantCell("本月赠送", t.granted)
            GrantCell("赠送剩余", t.grantLeft)
            GrantCell("购买剩余", t.boughtLeft)
        }
        Spacer(Modifier.height(14.dp))
        // 赠送已用 = 赠送 − 剩余，不画负数
        val used = (t.granted - t.grantLeft).coerceAtLeast(0.0)
        // Example: granted 100 and 30 left gives used 70, fraction 0.7 and 70%. With nothing
        // granted the bar stays empty and no percentage is shown.
        val fraction = if (t.granted <= 0.0) 0f else (used / t.granted).coerceIn(0.0, 1.0).toFloat()
        val pct = if (t.granted <= 0.0) null else (fraction * 100).roundToInt()
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "赠送已用 ${CardUi.credits(used)} / ${CardUi.credits(t.granted)}",
                Modifier.weight(1f),
                color = c.text2,
                style = ImType.caption,
            )
            if (pct != null) {
                Text("${pct}%", color = c.text3, style = ImType.caption)
            }
        }
        Spacer(Modifier.height(6.dp))
        // The track always spans the full width; the fill is sized to the fraction and is skipped
        // at zero.
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(c.fillMute)) {
            if (fraction > 0f) {
                Box(Modifier.fillMaxWidth(fraction).height(8.dp).clip(RoundedCornerShape(4.dp)).background(c.accent))
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "企业本月共用 ${CardUi.credits(t.monthUsed)} 积分（含购买与系统）",
            color = c.text4,
            style = ImType.meta,
        )
    }
    Spacer(Modifier.height(16.dp))
    val days = t.days
    val total = days.sumOf { it.credits }
    BlockTitle("企业近 30 天", "共 ${CardUi.credits(total)} 积分")
    // A limit of 0 means no limit line, and the scale is always the enterprise data peak.
    UsageBars(days, 0.0)
    // The first five entries are taken in the order given, not re-sorted here.
    val top = t.topUsers.take(5)
    if (top.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        BlockTitle("本月排行")
        // 条长相对第一名
        val shares = remember(top) {
            // Shares are relative to the first entry, not the largest; a later entry above it is
            // capped at 1, and a non-positive first value makes every share zero so no fill bars
            // are drawn.
            val max = top.firstOrNull()?.credits ?: 0.0
            top.map { if (max <= 0.0) 0f else (it.credits / max).coerceIn(0.0, 1.0).toFloat() }
        }
        top.forEachIndexed { i, user ->
            if (i > 0) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
            }
            RankRow(i, user, shares[i])
        }
    }
}

@Composable
internal fun RowScope.GrantCell(label: String, value: Double) {
    Column(Modifier.weight(1f)) {
        val c = LocalImColors.current
        Text(label, color = c.text3, style = ImType.caption)
        Spacer(Modifier.height(4.dp))
        Amount(String.format(Locale.ROOT, "%.1f", value), "积分", ImType.rowTitle.bold())
    }
}

/** 排行一行：名次（前三名带圆底）、头像、名字与次数、积分，以及相对第一名的条。 */
@Composable
private fun RankRow(index: Int, user: AssistantTopUser, share: Float) {
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(24.dp), contentAlignment = Alignment.CenterStart) {
            // The index is zero-based and shown as index + 1; the top three get a filled accent
            // circle with a white numeral, and the rest plain text.
            if (index < 3) {
                Box(
                    Modifier.size(22.dp).clip(CircleShape).background(c.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("${index + 1}", color = Color.White, maxLines = 1, style = ImType.caption.bold())
                }
            } else {
                Text("${index + 1}", color = c.text3, maxLines = 1, style = ImType.caption.bold())
            }
        }
        Spacer(Modifier.width(10.dp))
        // The avatar receives both the display name and the user id.
        Avatar(user.name, user.userId, 32.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name with turn count takes the remaining width and ellipsizes, so the
                // credits on the right are never squeezed out.
                Text(
                    buildAnnotatedString {
                        append(user.name)
                        withStyle(SpanStyle(color = c.text3, fontSize = ImType.caption.fontSize)) {
                            append(" · ${user.turns} 次")
                        }
                    },
                    Modifier.weight(1f),
                    color = c.text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = ImType.panel,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    String.format(Locale.ROOT, "%.1f", user.credits) + " 积分",
                    color = c.text,
                    maxLines = 1,
                    style = ImType.panel.bold(),
                )
            }
            Spacer(Modifier.height(6.dp))
            // The first-ranked bar uses full accent and the others 45% alpha, matching the
            // bar-chart selection styling; a zero share draws only the track.
            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(c.fillMute)) {
                if (share > 0f) {
                    Box(
                        Modifier
                            .fillMaxWidth(share)
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (index != 0) c.accent.copy(alpha = 0.45f) else c.accent),
                    )
                }
            }
        }
    }
}

/**
 * Copies the style with bold weight and keeps every other attribute.
 */
internal fun TextStyle.bold(): TextStyle = copy(fontWeight = FontWeight.Bold)

/** 横向刻度线，标签画在线的右端、垂直居中。 */
internal fun DrawScope.gridLine(
    measurer: TextMeasurer,
    y: Float,
    width: Float,
    color: Color,
    label: String,
    style: TextStyle,
    effect: PathEffect?,
) {
    // The line spans x 0 to the plot width; its label sits 4dp past that end, inside the reserved
    // label strip, vertically centred on y by subtracting half the measured text height.
    drawLine(color, Offset(0f, y), Offset(width, y), strokeWidth = 1.dp.toPx(), pathEffect = effect)
    val result = measurer.measure(label, style)
    drawText(result, topLeft = Offset(4.dp.toPx() + width, y - result.size.height / 2f))
}
