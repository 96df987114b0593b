/*
 * The memory screen's list: the flat rows (memoryRows) that MemoryListContent draws, the unseen
 * changes notice, the category chips and the memory card, which opens on tap to show where the
 * memory came from and its actions.
 */
package im.app.ui.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import im.app.ui.components.ImTag
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.AssistantMemoryUi
import im.core.protocol.AssistantMemory
import java.time.ZoneId

/**
 * 记忆页的行：没有记忆时只有空状态；否则搜索框、未看改动提示（有时）、类别筛选（多于一类时）、
 * 筛出的卡片（常驻在前、新的在前）或「没有找到」，不搜索时末尾有说明。
 */
internal fun memoryRows(items: List<AssistantMemory>, query: String, category: AssistantMemoryUi.Category?, unseen: Int): List<MemRow> {
    // With no memories only the empty row is returned, even when a query or category is set.
    if (items.isEmpty()) return listOf(MemRow.Empty)
    // The query is trimmed, then matched as a case-sensitive substring of the text or the title.
    // For example, "  咖啡 " matches a title that contains 咖啡.
    val q = query.trim()
    // A null category means no category filter.
    val shown = items.filter { m ->
        (category == null || AssistantMemoryUi.category(m) == category) && (q.isEmpty() || m.text.contains(q) || m.title.contains(q))
    }.sortedWith(AssistantMemoryUi.order)
    return buildList {
        add(MemRow.Search)
        if (unseen > 0) add(MemRow.Notice)
        // Whether the filters row appears is decided over all memories, not just the shown ones,
        // so the chips stay when a search narrows the list.
        if (AssistantMemoryUi.filters(items).isNotEmpty()) add(MemRow.Filters)
        // When nothing matches, a single NoResult row takes the place of the cards.
        if (shown.isEmpty()) add(MemRow.NoResult) else shown.mapTo(this) { MemRow.Card(it) }
        // The footer appears only when no search is active and at least one card is shown.
        if (q.isEmpty() && shown.isNotEmpty()) add(MemRow.Footer)
    }
}

/** 记忆列表（行见 [memoryRows]，画法见 [MemoryListContent]）。 */
@Composable
internal fun MemoryList(
    list: SnapshotStateList<AssistantMemory>,
    unseen: Int,
    query: String,
    onQuery: (String) -> Unit,
    category: AssistantMemoryUi.Category?,
    onSelect: (AssistantMemoryUi.Category?) -> Unit,
    openId: Long,
    onToggle: (Long) -> Unit,
    onChanges: () -> Unit,
    onEdit: (AssistantMemory) -> Unit,
    onPin: (AssistantMemory) -> Unit,
    onDelete: (AssistantMemory) -> Unit,
    openSession: (AssistantMemory) -> Unit,
    modifier: Modifier,
    state: LazyListState,
) {
    val colors = LocalImColors.current
    val zone = remember { ZoneId.systemDefault() }
    // The rows are rebuilt from the state list, the query, the category and the unseen count on
    // every recomposition.
    val rows = memoryRows(list, query, category, unseen)
    // MemoryListContent turns the rows into the list's items and receives every callback needed by
    // the cards, the search box, the notice and the filters.
    LazyColumn(
        modifier, state, PaddingValues(vertical = 8.dp),
        content = MemoryListContent(
            rows, query, list, onQuery, unseen, onChanges, category, onSelect, colors, openId, zone,
            onToggle, onEdit, onPin, onDelete, openSession,
        ),
    )
}

/** 有没看过的改动时的提示，点开最近改动。 */
@Composable
internal fun UnseenNotice(unseen: Int, onChanges: () -> Unit) {
    val c = LocalImColors.current
    // The whole width is clickable, not only the text.
    Text("有 $unseen 处改动没看", Modifier.fillMaxWidth().clickable(onClick = onChanges).padding(horizontal = PAGE_GUTTER, vertical = 8.dp), color = c.link, style = ImType.caption)
}

/** 类别筛选：「全部」加各类别。 */
@Composable
internal fun CategoryFilters(list: List<AssistantMemory>, category: AssistantMemoryUi.Category?, onSelect: (AssistantMemoryUi.Category?) -> Unit) {
    // The row scrolls sideways, so the chips may be wider than the screen.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is selected when its category equals the current one; a tap passes that chip's
        // category to onSelect.
        for (f in AssistantMemoryUi.filters(list)) AssistantChip(f.label, category == f.category, { onSelect(f.category) })
    }
}

/** 一条记忆：标题（常驻带标记）与内容；展开后显示来源、日期、出处对话和操作。 */
@Composable
internal fun MemoryCard(
    memory: AssistantMemory,
    open: Boolean,
    zone: ZoneId,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onPin: () -> Unit,
    onDelete: () -> Unit,
    openSession: (AssistantMemory) -> Unit,
) {
    val c = LocalImColors.current
    // onToggle and onEdit are handed to AssistantCard along with the card's padding.
    AssistantCard(onToggle, onEdit, PaddingValues(16.dp, 12.dp, 16.dp, 12.dp), 0.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty title falls back to the category's title.
            Text(
                memory.title.ifEmpty { AssistantMemoryUi.category(memory).title }, Modifier.weight(1f),
                color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (memory.pinned) ImTag("常驻")
        }
        // A closed card shows at most 3 lines of text; an open card shows all of it.
        Text(memory.text, color = c.text2, style = ImType.caption, maxLines = if (open) Int.MAX_VALUE else 3, overflow = TextOverflow.Ellipsis)
        if (open) {
            // The date label is worked out from the current clock each time the open card
            // recomposes.
            Text(
                "${AssistantMemoryUi.source(memory.source)} · ${AssistantMemoryUi.date(memory.updatedAt, System.currentTimeMillis(), zone)}",
                Modifier.padding(top = 6.dp), color = c.text4, style = ImType.meta,
            )
            // The link to the source conversation is shown only when sessionId is positive.
            if (memory.sessionId > 0L) {
                Text("来自对话：${memory.sessionTitle}", Modifier.clickable { openSession(memory) }, color = c.link, style = ImType.meta, maxLines = 1)
            }
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TaskButton("修改", c.text2, onEdit)
                // The pin button's label flips with the pinned state.
                TaskButton(if (memory.pinned) "取消常驻" else "设为常驻", c.text2, onPin)
                TaskButton("删除", c.danger, onDelete)
            }
        }
    }
}
