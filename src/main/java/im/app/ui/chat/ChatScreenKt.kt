/*
 * Compose pieces for the chat screen: spacing constants, a notice row with a divider, a
 * voice-message body with a drawn waveform and a rounded duration, and a clickable avatar. Every
 * composable reads its colors from LocalImColors, so it must run inside a theme that provides
 * them. The audio body parses its data from the message's JSON text and falls back to a default
 * value if parsing fails.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState
import im.core.presentation.MenuItem
import im.core.presentation.MenuAction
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import im.app.ui.components.IconButton48
import im.core.presentation.CardUi
import im.core.protocol.CallContent
import im.core.protocol.decodeJson
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import im.app.media.AttachmentImage
import im.app.ui.components.NetImage
import im.app.ui.components.NetImageState
import im.app.ui.components.Spinner
import im.core.presentation.Size
import im.core.protocol.ImageContent
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.app.ui.components.TopBarButton
import im.core.presentation.AddFriendAction
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import im.app.ui.components.CheckCircle
import im.core.presentation.TimelineItem
import im.core.presentation.TimelineItem.Bubble
import im.core.presentation.TimelineItem.Notice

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
    val stroke = if (accent) c.onAccent2 else c.text3
    val fg = if (accent) c.onAccent else c.text
    // This is keyed on message.content, so parsing reruns only when the content changes; any
    // exception is caught and AudioContent(7, 0, 0) is used instead.
    val audio = remember(message.content) { runCatching { AudioContent.parse(ProtocolJson.parseToJsonElement(message.content)) }.getOrNull() ?: AudioContent() }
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


/*
 * Composable building blocks for the chat screen: a back button that can carry a count badge, the
 * text of a call-record bubble, and a centered grey note line. BackWithCount shows the plain 48dp
 * icon button when there is no text, and otherwise builds its own clickable pill row. CallBody
 * decodes the message JSON once per content string, then picks a summary from the call result and
 * whether the current user sent it. All three take colors from LocalImColors and text styles from
 * ImType.
 */
/** 返回按钮；text 不为空时在箭头旁显示一个圆角计数徽标，整体可点击。 */
@Composable
fun BackWithCount(text: String?, onClick: () -> Unit) {
    // Null means no badge, so return early and compose only the standard icon button; the custom
    // row below is built only when there is a count to show.
    if (text == null) {
        IconButton48(R.drawable.ic_arrow_back, onClick = onClick)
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
        ImIcon(R.drawable.ic_arrow_back, tint = c.text, size = 22.dp)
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
        if (!isMine) ImIcon(icon, tint = onSurfaceColor, size = 18.dp, modifier = Modifier.padding(end = 6.dp))
        Text(text = summary, color = onSurfaceColor, style = ImType.body)
        if (isMine) ImIcon(icon, tint = onSurfaceColor, size = 18.dp, modifier = Modifier.padding(start = 6.dp))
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


/*
 * Renders three pieces of chat UI: an image message bubble, a bar shown while a location is being
 * fetched, and a small triangular caret for a menu. ImageBubble parses the message's JSON content
 * and works out a box size in dp. It then picks a local file or a remote AttachmentImage as the
 * model and hands it to NetImage. NetImage's onSuccess writes the decoded size back into state, so
 * a message without width and height first shows a 120×120 placeholder and is then resized to fit
 * once decoding finishes.
 */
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


/*
 * Chat screen UI pieces: a bar that blocks messaging until the peer is a friend, a tappable notice
 * strip, and an icon-over-label action cell. NotFriendBar reads friendBusy from ChatViewModel and
 * disables its buttons while it is true. Accepting a request goes through model.acceptFriend,
 * while sending one is left to the caller's onPeerClick. The other two composables are stateless
 * and take all colors and text styles from LocalImColors and ImType.
 */
// Bar shown while the peer is not a friend; the button depends on the friend request state.
@Composable
fun NotFriendBar(model: ChatViewModel, action: AddFriendAction, onPeerClick: () -> Unit) {
    val colors = LocalImColors.current
    // Collected with lifecycle awareness, so the flow is only read while the screen is at least
    // started; while busy is true both buttons are disabled, which blocks repeat taps during a
    // pending friend operation.
    val busy by model.friendBusy.collectAsStateWithLifecycle()
    Divider()
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).background(colors.surface, RectangleShape).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("加为好友后才能发消息", color = colors.text3, style = ImType.caption, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // Accept is matched with is because it carries data that acceptFriend receives; Request
        // and Sent are matched by equality, and Sent shows only a label with no button.
        when (action) {
            AddFriendAction.Request.INSTANCE -> TopBarButton("加为好友", enabled = !busy, onClick = onPeerClick)
            is AddFriendAction.Accept -> TopBarButton("通过验证", enabled = !busy) { model.acceptFriend(action) }
            AddFriendAction.Sent.INSTANCE -> Text("已发送申请", color = colors.text4, style = ImType.caption)
        }
    }
}

@Composable
fun NoticeBarRow(text: String, onClick: () -> Unit) {
    val c = LocalImColors.current
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).background(c.surfaceSoft, RectangleShape).clickable(onClick = onClick).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(R.drawable.ic_campaign, c.text3, 16.dp)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text the width left over, so the chevron stays at the right edge
        // and long text is cut to one ellipsized line.
        Text(text, color = c.text2, style = ImType.caption, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp)); ImIcon(R.drawable.ic_chevron_right, c.text5, 18.dp)
    }; Divider()
}

@Composable
fun SelectAction(label: String, iconRes: Int, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = LocalImColors.current
    val tint = if (enabled) colors.text2 else colors.text5
    Column(
        modifier = modifier.fillMaxHeight().clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) { ImIcon(iconRes, tint, size = 22.dp); Text(label, color = tint, style = ImType.meta, modifier = Modifier.padding(top = 2.dp)) }
}


/*
 * Composable pieces and helpers for chat timeline rows. A row can be wrapped so that, in selection
 * mode, every tap toggles its check mark instead of reaching the content. A transcript bubble
 * keeps its own local state for press highlighting and for an open message menu, and reports
 * chosen menu actions to its caller through a callback. Smaller helpers place a sending spinner,
 * put text on the system clipboard and read a timeline item's message sequence number.
 */
// In selection mode, shows a check mark beside the content and turns taps on the content into toggles.
@Composable
fun SelectableRow(
    enabled: Boolean,
    checked: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    // When selection is off, the content is drawn bare, with no check mark and no tap overlay, so
    // its own click handling stays active.
    if (!enabled) {
        content()
        return
    }
    Row(
        verticalAlignment = Alignment.Top,
    ) {
        // The 20dp top padding pushes the check mark down beside the content's first line. The
        // check mark toggles on its own, independent of the overlay.
        Box(
            modifier = Modifier
                .padding(start = 0.dp, top = 20.dp, end = 10.dp, bottom = 0.dp)
                .clickable(onClick = onToggle),
            contentAlignment = Alignment.TopStart,
        ) {
            CheckCircle(checked)
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            content()
            // This box is declared after the content, so it sits on top and gets taps first.
            // Because matchParentSize makes it exactly cover the content, any tap on the content
            // toggles selection. With indication set to null, no ripple is drawn.
            Box(modifier = Modifier
                .matchParentSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onToggle,
                ))
        }
    }
}

@Composable
fun SendingStatus(height: Dp) {
    // The spinner's top sits 7dp above the given height, so a height of 20dp gives 13dp of
    // padding. A height under 7dp is clamped to 0dp rather than going negative.
    val topPadding = (height - 7.dp).coerceAtLeast(0.dp)
    Box(
        modifier = Modifier.padding(top = topPadding, end = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Spinner()
    }
}

// Transcript bubble: a spinner while the text is pending, then the text; a long press opens the message menu.
@Composable
fun TranscriptBox(text: String?, isMine: Boolean, onShowTooltip: (MenuAction) -> Unit) {
    val colors = LocalImColors.current
    // A null value means the menu is closed. Otherwise it holds the list of texts handed to
    // MessageMenuPopup.
    val menu = remember { mutableStateOf<List<MenuItem>?>(null) }
    var menuState by menu
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The bubble is highlighted while it is pressed or its menu is open, but only once text
    // exists. The pending spinner state never highlights.
    val highlighted = text != null && (menuState != null || pressed)
    Box(
        modifier = Modifier
            .padding(start = if (isMine) 0.dp else BUBBLE_TAIL_WIDTH, top = 4.dp, end = if (isMine) BUBBLE_TAIL_WIDTH else 0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .widthIn(max = bubbleWidth(BUBBLE_TEXT_MAX_WIDTH))
                .clip(RoundedCornerShape(BUBBLE_RADIUS))
                .background(if (highlighted) colors.fillMute else colors.surface)
                .border(1.dp, if (highlighted) colors.borderStrong else colors.border, RoundedCornerShape(BUBBLE_RADIUS))
                .then(
                    if (text != null) Modifier.combinedClickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onLongClick = TranscriptStateSetter(text, menu as MutableState<Any?>, 0),
                        onClick = {},
                    )
                    else Modifier
                )
                .padding(horizontal = 12.dp, vertical = 9.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            if (text == null) {
                Spinner(16.dp)
            } else {
                // An empty transcript shows a fixed placeholder in the muted text3 color instead
                // of a blank bubble.
                val displayText = text.ifEmpty { "未识别到文字" }
                Text(
                    text = displayText,
                    color = if (text.isEmpty()) colors.text3 else colors.textBody,
                    style = ImType.body,
                )
            }
        }
        // Dismissing the popup and choosing an action both clear menuState first, which closes the
        // menu. A chosen action string is then passed to onShowTooltip.
        menuState?.let {
            MessageMenuPopup(
                it,
                isMine,
                { menuState = null },
                onAction = { item ->
                    menuState = null
                    onShowTooltip(item.action)
                },
            )
        }
    }
}

internal fun copy(context: Context, text: String) {
    // The text is stored as a plain-text clip labelled "message".
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("message", text))
}

/**
 * Bubbles and notices return their message's msgSeq. Any other item type returns 0.
 */
internal fun seqOfItem(item: TimelineItem): Long = when (item) {
    is Bubble -> item.message.msgSeq
    is Notice -> item.message.msgSeq
    else -> 0L
}
