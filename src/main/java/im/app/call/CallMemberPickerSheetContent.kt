/*
 * Lays out the call member picker inside a bottom sheet: a header with cancel, title and confirm,
 * a strip of chosen members that can be removed, a search field, an empty-state message and the
 * scrolling candidate list. Every selection edit goes through the shared selected state, which the
 * header, strip and rows all read, so a change in one place recomposes the others. The query is
 * only written here, and the list shows candidates exactly as passed in.
 */
package im.app.call

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.jk.im.R

import im.app.ui.components.Avatar
import im.app.ui.components.Divider
import im.app.ui.components.ImBottomSheetScope
import im.app.ui.components.ImIcon
import im.app.ui.components.InlineEmpty
import im.app.ui.components.SearchField
import im.app.ui.components.TopBarButton
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.presentation.NameResolver

internal class CallMemberPickerSheetContent(
    private val candidates: List<Long>,
    private val inCall: Set<Long>,
    private val names: NameResolver,
    private val colors: ImColors,
    private val maxCount: Int,
    private val title: String,
    private val onConfirm: (List<Long>) -> Unit,
    private val selected: MutableState<List<Long>>,
    private val query: MutableState<String>,
) {
    /**
     * The fixed 600dp height keeps the sheet the same size while the strip, list and empty states
     * come and go.
     */
    @Composable
    operator fun ColumnScope.invoke(sheet: ImBottomSheetScope) = Column(Modifier.fillMaxWidth(1f).height(600.dp)) {
        Row(Modifier.fillMaxWidth(1f).heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.width(64.dp).heightIn(min = 48.dp).clickable(onClick = { sheet.dismiss() }),
                contentAlignment = Alignment.Center,
            ) {
                Text("取消", color = colors.text2, style = ImType.panel)
            }
            Text(title, color = colors.text, style = ImType.head, textAlign = TextAlign.Start, modifier = Modifier.weight(1f))
            // Confirm sends selected.value to onConfirm and then dismisses; it is not blocked when
            // nothing is chosen, so onConfirm can receive an empty list.
            Box(Modifier.width(84.dp), contentAlignment = Alignment.Center) {
                // The label gains a count once something is chosen, e.g. two picks show 确定（2）, and
                // the button is primary only then.
                TopBarButton(
                    modifier = Modifier,
                    label = if (selected.value.isEmpty()) "确定" else "确定（${selected.value.size}）",
                    enabled = selected.value.isNotEmpty(),
                    onClick = { onConfirm(selected.value); sheet.dismiss() },
                )
            }
        }
        Divider()

        // The chip strip and its divider appear only while at least one member is selected.
        if (selected.value.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth(1f).heightIn(min = 68.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Chips scroll horizontally within the remaining width, leaving room for the count
                // on the right.
                Row(
                    Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tapping a chip removes that uid from the selection, which also unchecks its
                    // row in the list.
                    selected.value.forEach { uid ->
                        Box(
                            modifier = Modifier.clickable(onClick = { selected.value = selected.value - uid }),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Avatar(
                                name = names.name(uid),
                                userId = uid,
                                size = 40.dp,
                            )
                            // A small close badge is shifted 4dp up and right past the avatar
                            // corner and ringed in the surface colour.
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(x = 4.dp, y = (-4).dp)
                                    .size(18.dp)
                                    .clip(CircleShape)
                                    .background(colors.ink)
                                    .border(2.dp, colors.surface, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                ImIcon(
                                    icon = R.drawable.ic_close,
                                    tint = colors.onInk,
                                    size = 12.dp,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Shows picks against the limit, e.g. 已选 3/9 when maxCount is 9.
                Text(
                    text = "已选 ${selected.value.size}/$maxCount",
                    modifier = Modifier,
                    color = colors.text4,
                    style = ImType.meta,
                )
            }
            Divider()
        }

        // Typing only updates query; the list below still renders candidates as given.
        SearchField(
            query = query.value,
            onQueryChange = { query.value = it },
            placeholder = "搜索群成员",
            modifier = Modifier.padding(16.dp, 8.dp),
        )

        // The message depends on the query: a blank query means the group has no other members;
        // otherwise the trimmed query is echoed back as not found.
        if (candidates.isEmpty()) {
            if (query.value.isBlank()) {
                InlineEmpty(
                    text = "群里没有其他成员",
                    icon = R.drawable.ic_groups,
                )
            } else {
                InlineEmpty(text = "没有找到「${query.value.trim()}」")
            }
        }

        // The list takes whatever height is left in the 600dp column and is still emitted when
        // candidates is empty.
        LazyColumn(Modifier.weight(1f)) {
            // One CallMemberItemContent is shared by every row in this list pass.
            val itemContent = CallMemberItemContent(candidates, inCall, names, colors, maxCount, selected)
            // invoke is a LazyItemScope extension declared inside the class, so it needs both the
            // item scope and itemContent as receivers.
            items(candidates.size) { index -> with(itemContent) { this@items.invoke(index) } }
        }
    }
}
