/*
 * Compose pieces for the chat screen: spacing constants, a notice row with a divider, a
 * voice-message body with a drawn waveform and a rounded duration, and a clickable avatar. Every
 * composable reads its colors from LocalImColors, so it must run inside a theme that provides
 * them. The audio body parses its data from the message's JSON text and falls back to a default
 * value if parsing fails.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.Avatar
import im.app.ui.components.BotAvatar
import im.app.ui.components.Divider
import im.app.ui.components.ImIcon
import im.app.ui.components.avatarShape
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Message
import im.core.protocol.AudioContent
import im.core.protocol.ProtocolJson

const val GAP_NEXT_TOP = 12f
/**
 * MESSAGE_GAP is defined as GAP_NEXT_TOP, so changing GAP_NEXT_TOP changes both; these are plain
 * floats, not Dp values.
 */
const val MESSAGE_GAP = GAP_NEXT_TOP
const val TIME_CHIP_TOP = 24f

const val TIME_CHIP_BOTTOM = 6f

@Composable
fun ArchiveNoticeRow(text: String) {
    val c = LocalImColors.current
    // The row is at least 40 dp tall, and the text's weight lets it fill the width left after the
    // icon and spacer.
    Row(Modifier.fillMaxWidth().heightIn(min = 40.dp).background(c.surfaceSoft).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        ImIcon(R.drawable.ic_info, c.text3, 16.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, Modifier.weight(1f), c.text2, style = ImType.caption)
    }
    Divider()
}

@Composable
fun AudioBody(message: Message, mine: Boolean, accent: Boolean) {
    val c = LocalImColors.current
    val stroke = if (accent) c.onAccentWeak else c.text3
    val fg = if (accent) c.onAccent else c.text
    // This is keyed on message.content, so parsing reruns only when the content changes; any
    // exception is caught and AudioContent(7, 0, 0) is used instead.
    val audio = remember(message.content) { runCatching { AudioContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull() ?: AudioContent(7, 0, 0) }
    // Pseudo-random waveform bar heights derived from the message id
    val bars = remember(message.clientMsgId) {
        (0 until 20).map { i ->
            val h = message.clientMsgId.hashCode()
            (0.3f + ((h shr (i % 16)) and 0x7) / 10f)
        }
    }
    // Own messages draw the icon and bars in the stronger foreground color; other messages use the
    // weaker stroke color.
    val barColor = if (mine) fg else stroke
    Row(verticalAlignment = Alignment.CenterVertically) {
        ImIcon(R.drawable.ic_graphic_eq, if (mine) fg else stroke, 20.dp)
        Spacer(Modifier.width(6.dp))
        // Each bar is 0.3 + 0.1 × three bits of the id hash, so 0.3 to 1.0 of the box height; the
        // shift is i % 16, so bars 16 to 19 repeat bars 0 to 3. A bar is a vertical line centered
        // both vertically and in its equal-width slot, so bar 0 sits at 1/40 of the width.
        val draw: androidx.compose.ui.graphics.drawscope.DrawScope.() -> Unit = { repeat(bars.size) { i -> val h = size.height * bars[i]; drawLine(barColor, androidx.compose.ui.geometry.Offset(i * size.width / bars.size + size.width / bars.size / 2f, (size.height - h) / 2f), androidx.compose.ui.geometry.Offset(i * size.width / bars.size + size.width / bars.size / 2f, (size.height + h) / 2f), strokeWidth = 3f, cap = androidx.compose.ui.graphics.StrokeCap.Round) } }
        Box(Modifier.size(96.dp, 16.dp).drawBehind(draw))
        Spacer(Modifier.width(6.dp))
        // Rounds to the nearest second with a minimum of 1: 1499 ms gives 1999 / 1000 = 1, 1500 ms
        // gives 2, and 0 ms gives 1.
        Text("${maxOf(1L, (audio.durationMs + 500) / 1000)}″", color = stroke, style = ImType.meta)
    }
}

@Composable
fun AvatarSlot(name: String, uid: Long, onClick: () -> Unit, onLongClick: (() -> Unit)? = null, bot: Boolean = false) {
    val size = 36.dp
    // Clipping comes before the click modifier, so the touch area takes the avatar's shape. A
    // non-null onLongClick switches to combinedClickable, which adds a long-press action labelled
    // with the name.
    Box(
        Modifier
            .clip(avatarShape(size))
            .then(if (onLongClick != null) Modifier.combinedClickable(onClickLabel = "查看资料", onLongClickLabel = "@ 提到 $name", onClick = onClick, onLongClick = onLongClick) else Modifier.clickable(onClickLabel = "查看资料", onClick = onClick))
            .semantics { contentDescription = name }
    ) {
        if (bot) {
            BotAvatar(name, uid, size)
        } else {
            Avatar(name, uid, size)
        }
    }
}
