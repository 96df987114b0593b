/*
 * The merged chat record in the timeline, and the choice between forwarding selected messages one
 * by one or merged into such a record.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import im.app.ui.components.ActionSheet
import im.app.ui.components.SheetAction
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.ChatRecords
import im.core.protocol.ChatRecordContent

/** A merged chat record: its title, the first lines of its items and a footer label. */
@JvmName("ChatRecordCard__jt2gSs")
@Composable
fun ChatRecordCard(record: ChatRecordContent, mine: Boolean, modifier: Modifier = Modifier, width: Dp) {
    val colors = LocalImColors.current
    val lines = remember(record) { ChatRecords.previewLines(record, 4) }
    Column(
        Modifier
            .width(width)
            .clip(RoundedCornerShape(BUBBLE_RADIUS))
            .background(colors.surface)
            .then(modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(record.title, color = colors.text, style = ImType.card, maxLines = 1, overflow = TextOverflow.Ellipsis)
        lines.forEach { line ->
            Text(line, modifier = Modifier.padding(top = 2.dp), color = colors.text3, style = ImType.note, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.fillMaxWidth().padding(top = 8.dp).background(colors.divider).padding(top = 1.dp))
        Text("聊天记录", modifier = Modifier.padding(top = 6.dp), color = colors.text4, style = ImType.meta)
    }
}

/** Asks whether the selected messages go one by one or merged into one chat record. */
@Composable
fun ForwardChoiceSheet(onDismiss: () -> Unit, onOneByOne: () -> Unit, onMerged: () -> Unit) {
    ActionSheet(
        onDismiss,
        listOf(
            SheetAction("逐条转发", onClick = onOneByOne),
            SheetAction("合并转发", onClick = onMerged),
        ),
    )
}
