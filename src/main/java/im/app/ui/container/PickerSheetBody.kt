/*
 * Lays out a picker bottom sheet whose height is capped at maxHeight. From top to bottom it has a
 * title bar with cancel and confirm, an optional strip of selected avatars that remove an item
 * when tapped, a search field, and the caller's list content. All selection and query state comes
 * in through the constructor, so the caller builds a new body when that state changes. Edits go
 * back out through onQuery and onRemove.
 */
package im.app.ui.container

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.Avatar
import im.app.ui.components.Divider
import im.app.ui.components.FileHelperAvatar
import im.app.ui.components.GroupAvatar
import im.app.ui.components.ImBottomSheetScope
import im.app.ui.components.ImIcon
import im.app.ui.components.SearchField
import im.app.ui.components.TopBarButton
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType

class PickerSheetBody(
    private val maxHeight: Float,
    private val selected: List<PickItem>,
    private val query: String,
    private val onQuery: (String) -> Unit,
    private val placeholder: String,
    private val c: ImColors,
    private val title: String,
    private val onConfirm: () -> Unit,
    private val maxCount: Int,
    private val onRemove: (PickItem) -> Unit,
    private val content: @Composable () -> Unit,
) {
    /**
     * Invoked on a ColumnScope with the sheet scope, so the buttons can end the sheet; maxHeight
     * is read as dp.
     */
    @Composable
    operator fun ColumnScope.invoke(sheet: ImBottomSheetScope): Unit = Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ===== 标题栏 =====
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The cancel area is a fixed 64dp wide with a 48dp minimum touch height. It dismisses
            // the sheet with an empty callback, so no caller code runs on cancel.
            Box(
                Modifier
                    .width(64.dp)
                    .heightIn(min = 48.dp)
                    .clickable { sheet.dismiss {} },
                contentAlignment = Alignment.Center,
            ) {
                Text("取消", color = c.text2, style = ImType.panel)
            }
            // Weight 1 gives the title all the width left between the 64dp and 84dp side boxes.
            Text(
                title,
                color = c.text,
                style = ImType.head,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            Box(
                Modifier
                    .width(84.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The confirm label shows the count once anything is picked, for example 确定（3） for
                // three items, and the button is disabled while nothing is selected. A tap passes
                // onConfirm to sheet.close.
                TopBarButton(
                    if (selected.isNotEmpty()) "确定（${selected.size}）" else "确定",
                    enabled = selected.isNotEmpty(),
                    onClick = { sheet.close(onConfirm) },
                )
            }
        }
        Divider()

        // The preview strip and its divider appear only while at least one item is selected.
        if (selected.isNotEmpty()) {
            // ===== 已选预览条（横向滚动；点头像＝从选择中移除） =====
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 68.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatars scroll sideways in the space left of the counter. The 6dp top
                // padding leaves room for the badge, which sits 4dp above each avatar.
                Row(
                    Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState())
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tapping anywhere on an avatar, not only on its badge, calls onRemove for
                    // that item.
                    selected.forEach { item ->
                        Box(
                            modifier = Modifier.clickable { onRemove(item) },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Each kind of item draws its own 40dp avatar: the file helper icon, a
                            // person built from name and user id, or a group.
                            when (item) {
                                is PickItem.FileHelper -> FileHelperAvatar(40.dp)
                                is PickItem.Person -> Avatar(item.user.name, item.user.userId, 40.dp)
                                is PickItem.Group -> GroupAvatar(item.group, 40.dp)
                            }
                            // The close badge is an 18dp circle shifted 4dp right and 4dp up from
                            // the avatar's top-right corner. A 2dp ring in the surface colour sets
                            // it apart from the avatar.
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .offset(4.dp, (-4).dp)
                                    .size(18.dp)
                                    .clip(CircleShape)
                                    .background(c.ink)
                                    .border(2.dp, c.surface, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) { ImIcon(R.drawable.ic_close, tint = c.onInk, size = 12.dp) }
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                // With a limit above one, the counter shows the count over the limit, for example
                // 已选 3/9 for three of nine. Otherwise it shows only the count.
                Text(
                    if (maxCount > 1) "已选 ${selected.size}/${maxCount}" else "已选 ${selected.size} 个",
                    color = c.text4,
                    style = ImType.meta,
                )
            }
            Divider()
        }

        // ===== 搜索框 =====
        SearchField(query, onQuery, placeholder, Modifier.padding(16.dp, 8.dp))

        // With fill set to false, the content stays as short as it measures, while the weight
        // still caps it at the height left under maxHeight.
        Box(Modifier.weight(1f, fill = false), contentAlignment = Alignment.TopStart) { content() }
    }
}
