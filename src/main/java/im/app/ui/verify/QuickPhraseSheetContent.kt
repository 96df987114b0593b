/*
 * Lays out a quick-phrase picker inside a sheet column: a top bar, a scrollable list of phrases
 * and an optional manage row. Phrases come from a nullable state, so null draws no rows while an
 * empty list draws a placeholder. Taps and long presses hand the phrase text to the caller. Edit
 * and Manage both also call onPick, Edit after its own callback and Manage before it.
 */
package im.app.ui.verify

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import im.app.ui.components.Divider
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.SheetScope
import im.app.ui.components.TitleBarTextButton
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType

@Composable
internal fun ColumnScope.QuickPhraseSheetContent(
    colors: ImColors, sheet: SheetScope,
    onEdit: () -> Unit,
    onPick: () -> Unit,
    phrases: MutableState<List<String>?>,
    onManage: (() -> Unit)?,
    onPhraseTap: (String) -> Unit,
    onPhraseLongPress: (String) -> Unit,
) {
    // 顶栏：取消（左） · "常用语"居中 · 编辑（右）
    Box(modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
        Box(modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp)) {
            TitleBarTextButton(
                label = "取消", onClick = { sheet.dismiss() },
            )
        }
        Text(
            text = "常用语", color = colors.text, style = ImType.title,
            modifier = Modifier.align(Alignment.Center),
        )
        Box(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp)) {
            // Closes the sheet first, then runs onEdit followed by onPick from the block given to
            // close.
            TitleBarTextButton(
                label = "编辑",
                onClick = { sheet.close { onEdit(); onPick() } },
            )
        }
    }
    Divider()

    // Capped at 420 dp and scrollable, so a long list scrolls inside the sheet instead of
    // stretching it.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        val list = phrases.value
        // Null and empty differ here, because only a loaded empty list shows the placeholder text.
        if (list == null || list.isEmpty()) {
            if (list != null) {
                Text(
                    "还没有常用语", color = colors.text4, style = ImType.caption,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                )
            }
        }
        // orEmpty lets a null list fall through with zero rows. Each row routes tap and long press
        // separately, handing over the phrase string rather than its index.
        list.orEmpty().forEachIndexed { i, phrase ->
            Text(
                text = phrase, color = colors.text, style = ImType.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                    .combinedClickable(
                        onClick = { onPhraseTap(phrase) },
                        onLongClick = { onPhraseLongPress(phrase) },
                    )
                    .padding(horizontal = PAGE_GUTTER, vertical = 14.dp),
            )
            // Dividers go between rows only, so three phrases get dividers after indexes 0 and 1.
            if (i != list.orEmpty().lastIndex) Divider()
        }

        // The manage row appears only when onManage is given. Unlike Edit, it leaves the sheet
        // open, calling onPick and then onManage.
        if (onManage != null) {
            Divider()
            Text(
                text = "管理常用语", color = colors.text2, style = ImType.body,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                    .combinedClickable(onClick = { onPick(); onManage() })
                    .padding(horizontal = PAGE_GUTTER, vertical = 14.dp),
            )
        }
    }
}
