/*
 * Draws the chat timeline's inline status rows: a divider for a message gap, a loading row for
 * history paging, and a retry pill after a failed history load. Each one reads its colours from
 * LocalImColors. Taps go only to the callback it is given, so the caller drives the loading state
 * and the retries.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.ImIcon
import im.app.ui.components.Spinner
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.TimelineItem

/**
 * Added above the gap divider unless it is the first item, which always gets zero top padding.
 */
private val TIME_CHIP_TOP = 0.dp

private val TIME_CHIP_BOTTOM = 0.dp

/** 时间空洞标记：标签居中压在细线上。canFill 时为可点的加载入口（链接色"加载这段时间的消息"）；
 *  不可补齐时只显示静态灰色提示，不可点击。 */
@Composable
private fun GapDivider(gap: TimelineItem.Gap, first: Boolean, loading: Boolean, onLoad: () -> Unit) {
    val c = LocalImColors.current
    // A fillable gap starts loading on its own through the effect below and can also be tapped.
    // Otherwise the row is a static grey notice.
    val canFill = gap.gap.canFill
    // canFill 时按 gap.key 自动触发加载；key 变化时重新触发。
    if (canFill) {
        val keyId = gap.key
        // Keyed on the gap key, so onLoad runs once when this gap enters composition. It runs
        // again only if a different gap takes its place, not on every recomposition.
        LaunchedEffect(keyId) { onLoad() }
    }
    Box(
        Modifier.fillMaxWidth()
            .padding(top = if (first) 0.dp else TIME_CHIP_TOP, bottom = TIME_CHIP_BOTTOM)
            .heightIn(min = 32.dp)
            .then(if (canFill && !loading) Modifier.clickable(onClickLabel = "加载这段时间的消息", onClick = onLoad) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // 细连线：1dp 分隔色实线。
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
        // 标签胶囊：底色压住连线 + 水平 padding 8。
        Row(
            Modifier.background(c.surface).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner shows only for a fillable gap. A loading flag on an unfillable gap still
            // shows the grey notice.
            if (canFill && loading) {
                Spinner(12.dp, c.text5); Spacer(Modifier.width(6.dp))
                Text("正在加载…", style = ImType.note, color = c.text4)
            } else {
                // canFill → "加载这段时间的消息"(link)；不可补齐 → "这段时间有消息未能接收"(灰)。
                val label = if (canFill) "加载这段时间的消息" else "这段时间有消息未能接收"
                Text(label, style = ImType.note, color = if (canFill) c.link else c.text4)
            }
        }
    }
}

/** 历史加载中的提示行：转圈 + "正在加载…"，居中，底部留 16。 */
@Composable
internal fun HistoryLoadingRow() {
    val c = LocalImColors.current
    // Uses the same spinner and text as a loading gap, but with a fixed 16dp below it instead of
    // the gap paddings.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 16.dp).heightIn(min = 32.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spinner(12.dp, c.text5); Spacer(Modifier.width(6.dp))
        Text("正在加载…", style = ImType.note, color = c.text4)
    }
}

/** 历史消息加载失败标记：
 *  单行「[↻] 历史消息加载失败，点击重试」胶囊，整块可点，点击调用 onRetry。
 *  视觉：最小高 32 · 圆角 16 · 1dp borderCtrl 描边 · 水平 padding 12 · 图标 ic_refresh 16dp text2 ·
 *  文字 note 半粗 text2 单行。 */
@Composable
fun HistoryRetryPill(onRetry: () -> Unit) {
    val c = LocalImColors.current
    Box(
        Modifier.fillMaxWidth().padding(bottom = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .heightIn(min = 32.dp)
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, c.borderCtrl, RoundedCornerShape(16.dp))
                .clickable(onClick = onRetry)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            im.app.ui.components.ImIcon(R.drawable.ic_refresh, c.text2, 16.dp)
            Spacer(Modifier.width(6.dp))
            Text(
                "历史消息加载失败，点击重试",
                style = ImType.note.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
                color = c.text2,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}
