/*
 * Composable building blocks for the chat screen: a back button that can carry a count badge, the
 * text of a call-record bubble, and a centered grey note line. BackWithCount shows the plain 48dp
 * icon button when there is no text, and otherwise builds its own clickable pill row. CallBody
 * decodes the message JSON once per content string, then picks a summary from the call result and
 * whether the current user sent it. All three take colors from LocalImColors and text styles from
 * ImType.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.IconButton48
import im.app.ui.components.ImIcon
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Message
import im.core.presentation.CardUi
import im.core.protocol.CallContent
import im.core.protocol.ProtocolJson
import im.core.protocol.decodeJson

/** 返回按钮；text 不为空时在箭头旁显示一个圆角计数徽标，整体可点击。 */
@Composable
fun BackWithCount(text: String?, onClick: () -> Unit) {
    // Null means no badge, so return early and compose only the standard icon button; the custom
    // row below is built only when there is a count to show.
    if (text == null) {
        IconButton48(iconRes = R.drawable.ic_arrow_back, onClick = onClick)
        return
    }
    val c = LocalImColors.current
    // Clipping before clickable keeps the ripple inside the 24dp rounded shape, and merged
    // semantics make screen readers announce the badge text as the description of the whole
    // button.
    Row(
        modifier = Modifier
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = text }
            .padding(start = 13.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(R.drawable.ic_arrow_back, tint = c.text, size = 22)
        Spacer(Modifier.width(6.dp))
        // A minimum of 24dp in both directions with 12dp corners draws a one-character count as a
        // circle, while longer text stretches it into a pill.
        Box(
            modifier = Modifier
                .heightIn(min = 24.dp)
                .widthIn(min = 24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.fillMute)
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = text, color = c.text2, maxLines = 1, style = ImType.body)
        }
    }
}

// --- 气泡内容 ----------------------------------------------------------

/** 通话内容结果摘要；isMine 决定图标放在文字左侧还是右侧。 */
@Composable
fun CallBody(
    message: Message,
    isMine: Boolean,
    meId: Long,
    onSurfaceColor: Color,
) {
    // Keyed on the raw content, so decoding reruns only when the content changes; any parse or
    // decode failure falls back to a default CallContent, so a malformed payload still renders.
    val content = remember(message.content) {
        runCatching {
            decodeJson(CallContent.serializer(), ProtocolJson.parseToJsonElement(message.content))
        }.getOrNull() ?: CallContent()
    }
    // 文案按自己是否为发起方区分
    val outgoing = message.senderId == meId
    // For example, "missed" sent by me reads 对方无应答 and the same result received reads 未接听; any
    // unlisted result shows the media name instead.
    val summary = when (content.result) {
        "completed" -> "通话时长 ${CardUi.duration(content.durationMs)}"
        "missed" -> if (outgoing) "对方无应答" else "未接听"
        "rejected" -> if (outgoing) "对方已拒绝" else "已拒绝"
        "canceled" -> if (outgoing) "已取消" else "对方已取消"
        "busy" -> if (outgoing) "对方忙线中" else "忙线未接听"
        else -> CardUi.mediaName(content.media)
    }
    // Any media value other than "video" gets the phone icon.
    val icon = if (content.media == "video") R.drawable.ic_videocam else R.drawable.ic_call
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (!isMine) ImIcon(icon, tint = onSurfaceColor, size = 18, modifier = Modifier.padding(end = 6.dp))
        Text(text = summary, color = onSurfaceColor, style = ImType.body)
        if (isMine) ImIcon(icon, tint = onSurfaceColor, size = 18, modifier = Modifier.padding(start = 6.dp))
    }
}

/** 居中灰色小字。 */
@Composable
fun CenterText(text: String, modifier: Modifier) {
    val c = LocalImColors.current
    // The caller's modifier is extended with fillMaxWidth so that centered alignment spans the
    // whole row.
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = c.text4,
        textAlign = TextAlign.Center,
        style = ImType.note,
    )
}
