/*
 * Renders the file-message body of the chat timeline and collects the messages picked during
 * multi-select. FileBody parses the message's JSON content once per content value, checks whether
 * the file is gone, and lays out the name and size beside a type icon. FileNameText receives the
 * width left beside the icon and shrinks the font step by step until the name fits on one line.
 */
package im.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.size.FileTypeIcon
import coil3.util.rememberFileGone
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Message
import im.core.presentation.CardUi
import im.core.presentation.TimelineItem
import im.core.protocol.FileContent
import im.core.protocol.ProtocolJson

/**
 * Turns selection mode off and clears the chosen ids together, so the next selection starts empty.
 */
private fun exitSelect(selecting: MutableState<Boolean>, selectIds: MutableState<List<Long>>) {
    selecting.value = false
    selectIds.value = emptyList()
}

/* 选中的消息：按选中 id 从当前时间线气泡中取出，再排序。 */
private fun selectedMessages(
    chat: State<ChatUi>,
    selectIds: MutableState<List<Long>>,
): List<Message> {
    // Only bubble items carry messages. Ids missing from the current timeline are dropped, and the
    // result follows localId order rather than the order of clicks.
    val messages = chat.value.items.mapNotNull { (it as? TimelineItem.Bubble)?.message }
    val messageById = messages.associateBy { it.localId }
    return selectIds.value
        .mapNotNull { messageById[it] }
        .sortedBy { it.localId }
}

@Composable
fun FileBody(message: Message) {
    val im = LocalImColors.current
    val content = message.content
    // Parsing reruns only when the content string changes. Malformed JSON or a parse exception
    // falls back to an empty FileContent, so the layout below always has values to show.
    val fc = remember(content) {
        runCatching { FileContent.parse(ProtocolJson.parseToJsonElement(content)) }.getOrNull() ?: FileContent()
    }
    /* 文件失效：远端文件过期，或本端已删除。纯标签、不动消息。 */
    val downloaded = message.type == "file" && (message.localFlags and 4) != 0
    val gone = coil3.util.rememberFileGone(fc.url, message.localPath, downloaded)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The weight gives this column whatever width remains after the spacer and the 40dp icon,
        // which bounds FileNameText's maxWidth.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            /* 文件名，其下一行为文件大小或失效提示。 */
            FileNameText(fc.name.ifEmpty { "文件" })
            Text(
                text = if (gone) "文件已过期或已被清理" else CardUi.format(fc.size),
                modifier = Modifier.padding(top = 4.dp),
                color = im.text4,
                style = ImType.note,
            )
        }
        Spacer(Modifier.width(12.dp))
        /* 文件类型图标。 */
        Box(contentAlignment = Alignment.Center) {
            coil3.size.FileTypeIcon(
                fc.mime,
                fc.name,
                40.dp,
                Modifier,
            )
        }
    }
}

/* 文件名文字：目标是让完整文件名尽量占单行，必要时再缩字体（到约 8 折为止），
 * 到底仍容不下才省略。 */
@Composable
fun FileNameText(name: String) {
    val im = LocalImColors.current
    val baseStyle = ImType.body
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val size = remember(name, baseStyle.fontSize.value, maxWidthPx) {
            // Scale -1 measures the base style, and steps 1 to 4 shrink the font by 5% each, down
            // to 80%. At scale 4 the loop stops without measuring, and ellipsis handles any
            // overflow. For example, a name 130px wide at base size in a 120px box fails at -1, 0
            // and 1 (123.5px), then fits at 2 (117px), giving 90%.
            var scale = -1
            /* 留半像素余量，避免测量取整误差导致无谓缩小。 */
            val tolerancePx = 0.5f
            while (true) {
                val style = if (scale < 0) baseStyle else baseStyle.copy(fontSize = baseStyle.fontSize * (1f - 0.05f * scale))
                if (scale >= 4 || textMeasurer.measure(name, style, softWrap = false, maxLines = 1).size.width <= maxWidthPx + tolerancePx) break
                scale++
            }
            scale
        }
        // A size of -1 or 0 keeps the base style unchanged.
        val style = remember(size, baseStyle.fontSize.value) {
            if (size <= 0) baseStyle else baseStyle.copy(fontSize = baseStyle.fontSize * (1f - 0.05f * size))
        }
        Text(
            text = name,
            modifier = Modifier,
            color = im.text1,
            style = style,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
