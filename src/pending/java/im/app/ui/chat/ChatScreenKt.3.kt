/*
 * Renders three pieces of chat UI: an image message bubble, a bar shown while a location is being
 * fetched, and a small triangular caret for a menu. ImageBubble parses the message's JSON content
 * and works out a box size in dp. It then picks a local file or a remote AttachmentImage as the
 * model and hands it to NetImage. NetImage's onSuccess writes the decoded size back into state, so
 * a message without width and height first shows a 120×120 placeholder and is then resized to fit
 * once decoding finishes.
 */
package im.app.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import im.app.media.AttachmentImage
import im.app.ui.components.Divider
import im.app.ui.components.NetImage
import im.app.ui.components.NetImageState
import im.app.ui.components.Spinner
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.Message
import im.core.presentation.Size
import im.core.protocol.ImageContent
import im.core.protocol.ProtocolJson
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

@Composable internal fun ImageBubble(
    message: Message,
    dimmed: Boolean,
    bubbleModifier: Modifier,
    imageState: NetImageState,
) {
    // Malformed content falls back to an empty ImageContent, so a bad payload gives the
    // placeholder size and no crash. Keying on content means parsing runs again only when the
    // content changes.
    val parsed = remember(message.content) {
        runCatching { ImageContent.parse(ProtocolJson.parseToJsonElement(message.content)) }
            .getOrNull()
            ?: ImageContent()
    }
    // 实际解码尺寸：图片 composable 解码完成后回填（旧消息无 w/h 时靠它自适应）
    val decodedSize = remember(message.localId) { mutableStateOf(Size(0, 0), neverEqualPolicy()) }
    // 贴图特殊处理：协议里 content 带 sticker:true，按原图比例等比缩（长边 120）
    val isSticker = remember(message.content) {
        // Only messages of type "image" can be stickers, whatever the content says.
        message.type == "image" && run {
            // The sticker flag counts only as a JSON boolean true; the string "true" or a missing
            // key gives false.
            val obj = runCatching { ProtocolJson.parseToJsonElement(message.content) as? JsonObject }.getOrNull()
            (obj?.get("sticker") as? JsonPrimitive)?.let { !it.isString && it.booleanOrNull == true } == true
        }
    }
    // 尺寸（dp）：消息带宽高时按比例缩进 160×120 的框；没有时用解码回填的尺寸，都没有时用 120×120 占位。
    val (bubbleWidth, bubbleHeight) =
        if (isSticker) {
            if (parsed.width > 0 && parsed.height > 0) {
                // Only shrinks, never enlarges: 300×200 gives factor 0.4 and a 120×80 box, while
                // 60×40 keeps factor 1. The max(1, …) keeps very thin images at least 1 dp, e.g.
                // 1000×5 gives 120×1.
                val factor = min(1.0, 120.0 / max(parsed.width, parsed.height))
                (max(1, Math.round(parsed.width * factor).toInt()) to max(1, Math.round(parsed.height * factor).toInt()))
            } else 120 to 120
        } else {
        // When either declared dimension is missing, both come from decodedSize. That size is 0×0
        // until NetImage reports success.
        val sourceWidth = if (parsed.width > 0 && parsed.height > 0) parsed.width else decodedSize.value.width
        val sourceHeight = if (parsed.width > 0 && parsed.height > 0) parsed.height else decodedSize.value.height
        val fitted = if (sourceWidth > 0 && sourceHeight > 0) {
            val maxWidth = 160.0
            val maxHeight = 120.0
            // 800×400 gives scale 0.2, so 160×80. For 100×1000 the scale is 0.12, giving 12×120,
            // and width is clamped to 40. The clamps can change the aspect ratio; Crop then fills
            // the box.
            val scale = min(1.0, min(maxWidth / sourceWidth, maxHeight / sourceHeight))
            Size(
                (sourceWidth * scale).roundToInt().coerceIn(40, 160),
                (sourceHeight * scale).roundToInt().coerceIn(40, 120),
            )
        } else Size(120, 120)
        fitted.width to fitted.height
        }

    // 本地文件优先（非动图先找 .thumb.jpg）；否则贴图用原图 URL，普通图用 thumbUrl，最后回落原图 URL。
    val localPath = message.localPath
    // Keyed on sendStatus as well, so the file checks run again when the send status changes.
    val localFile = remember(localPath, message.sendStatus) {
        // A .thumb.jpg would be a still image, so .gif and .webp always load the original file.
        val animated = localPath.endsWith(".gif", ignoreCase = true) || localPath.endsWith(".webp", ignoreCase = true)
        when {
            localPath.isEmpty() -> null
            !animated -> File("$localPath.thumb.jpg").takeIf { it.isFile } ?: File(localPath).takeIf { it.isFile }
            else -> File(localPath).takeIf { it.isFile }
        }
    }
    // Order of preference: local file, then the sticker's full URL, then thumbUrl, then the full
    // URL. The last is the only case that passes true. With nothing available, the model is null.
    val model: Any? = localFile ?: when {
        isSticker && parsed.url.isNotEmpty() -> AttachmentImage(parsed.url, false)
        parsed.thumbUrl.isNotEmpty() -> AttachmentImage(parsed.thumbUrl, false)
        else -> parsed.url.takeIf { it.isNotEmpty() }?.let { AttachmentImage(it, true) }
    }

    // The size and clip are applied before the caller's modifier, so that modifier works inside
    // the clipped rounded box.
    Box(
        Modifier
            .size(bubbleWidth.dp, bubbleHeight.dp)
            .clip(RoundedCornerShape(BUBBLE_RADIUS))
            .then(bubbleModifier)
    ) {
        // Fit keeps the whole sticker visible, while Crop fills the box for photos. With
        // neverEqualPolicy, every onSuccess assignment triggers recomposition, even when the size
        // is equal to the last one.
        NetImage(
            model,
            if (isSticker) "表情" else "图片",
            Modifier.fillMaxSize(),
            if (isSticker) ContentScale.Fit else ContentScale.Crop,
            sticker = isSticker,
            state = imageState,
            fallbackThumbnail = false,
            onSuccess = { decodedSize.value = it },
        )
        // 压暗遮罩
        if (dimmed) {
            // Drawn after the image, so the 32% black layer sits on top of it.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f), RectangleShape))
        }
    }
}

/**
 * Only shows the bar; the caller owns the locating state and hides the bar in response to
 * onCancel.
 */
@Composable
internal fun LocatingBar(onCancel: () -> Unit) {
    val imColors = LocalImColors.current
    // IntrinsicSize.Min lets the cancel Box's fillMaxHeight stretch to the row height, so the
    // whole right edge is the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .height(IntrinsicSize.Min)
            .background(imColors.surfaceSoft)
            .padding(start = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 转圈 + 提示
        Spinner(14.dp, imColors.text3)
        Spacer(Modifier.width(8.dp))
        // The weight pushes the cancel button to the far end.
        Text("正在定位…", color = imColors.text2, style = ImType.caption, modifier = Modifier.weight(1f))
        Box(
            Modifier
                .fillMaxHeight()
                .clickable(onClick = onCancel)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) { Text("取消", color = imColors.text, style = ImType.caption.copy(fontWeight = FontWeight.SemiBold)) }
    }
    // Emitted as a sibling after the Row, so the caller's layout receives two children.
    Divider()
}

/** 菜单的小尖头；按 rotation 旋转，颜色取 bubble。 */
@Composable
internal fun MenuCaret(menuOpen: Boolean, rotation: Int, bubble: Color) {
    Canvas(Modifier.fillMaxWidth().height(7.dp)) {
        // 三角在画布中水平、垂直居中
        val half = 5.dp.toPx()
        val cx = size.width / 2f
        val cy = size.height / 2f
        val path = Path().apply {
            // At rotation 0 this is a downward triangle: a top edge 10 dp wide, 1.2 dp above the
            // center, and its point 4 dp below the center.
            moveTo(cx - half, cy - 1.2.dp.toPx())
            lineTo(cx + half, cy - 1.2.dp.toPx())
            lineTo(cx, cy + 4.dp.toPx())
            close()
        }
        // 展开态用半透明的气泡色
        rotate(rotation.toFloat()) {
            // rotate pivots on the canvas center and uses degrees, so 180 flips the caret upward
            // in place. The open state uses 62% alpha.
            drawPath(path, color = if (menuOpen) bubble.copy(alpha = 0.62f) else bubble)
        }
    }
}
