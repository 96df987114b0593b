/*
 * Draws a location message as a fixed-width bubble, with the place name and an optional address
 * above a wide map thumbnail that has a centred pin. The content is parsed as protocol JSON once
 * per content value, and any failure falls back to an empty LocationContent. The thumbnail prefers
 * an existing local file and otherwise uses a non-empty thumbUrl. With neither, only the quiet
 * background and the pin are shown. The caller's clicks modifier is chained last onto the outer
 * column.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import im.app.media.AttachmentImage
import im.app.ui.location.MAP_PIN_HEIGHT
import im.app.ui.location.MapPin
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Message
import im.core.protocol.LocationContent
import im.core.protocol.ProtocolJson
import java.io.File

/**
 * With the 2.6 aspect ratio below, this width gives a thumbnail about 232 / 2.6 ≈ 89 dp tall.
 */
val LOCATION_BUBBLE_WIDTH = 232.dp

/**
 * 定位消息气泡：地名、地址，下方一张固定比例的缩略图，中心压一枚图钉。
 *
 * 缩略图优先用本地文件（[Message.localPath]），没有时用 thumbUrl。
 */
@Composable
fun LocationBubble(
    m: Message,
    selected: Boolean,
    clicks: Modifier,
) {
    val colors = LocalImColors.current
    val loc = remember(m.content) {
        // runCatching turns malformed JSON or a failed parse into a default content instead of an
        // exception during composition.
        runCatching { LocationContent.parse(ProtocolJson.parseToJsonElement(m.content)) }
            .getOrNull() ?: LocationContent()
    }
    val shape = RoundedCornerShape(BUBBLE_RADIUS)
    // 发送状态变化时重新检查本地文件
    val localFile = remember(m.localPath, m.sendStatus) {
        // The isNotEmpty check short-circuits before isFile. A path that names a directory or a
        // missing file also gives null.
        File(m.localPath).takeIf { m.localPath.isNotEmpty() && it.isFile }
    }
    // The value is typed Any? because the image model is either a File or an AttachmentImage.
    val thumbImage: Any? = localFile ?: loc.thumbUrl.takeIf { it.isNotEmpty() }?.let { AttachmentImage(it, false) }

    Column(
        modifier =
            Modifier.width(LOCATION_BUBBLE_WIDTH)
                .clip(shape)
                .background(if (selected) colors.fillMute else colors.surface)
                .border(1.dp, if (selected) colors.borderStrong else colors.border, shape)
                .then(clicks),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(
                text = loc.name.ifEmpty { "位置" },
                color = colors.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = ImType.body,
            )
            // An empty address drops the second line entirely, so no blank space is left for it.
            if (loc.address.isNotEmpty()) {
                Text(
                    text = loc.address,
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.text3,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = ImType.note,
                )
            }
        }
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(2.6f).background(colors.fillQuiet),
            contentAlignment = Alignment.Center,
        ) {
            // With no source, the box keeps its size and background, so the bubble layout does not
            // jump when a thumbnail appears.
            if (thumbImage != null) {
                AsyncImage(
                    model = thumbImage,
                    contentDescription = "地图",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // 上移半个图钉高度，让钉尖落在缩略图中心。
            MapPin(modifier = Modifier.offset(y = -MAP_PIN_HEIGHT / 2))
        }
    }
}
