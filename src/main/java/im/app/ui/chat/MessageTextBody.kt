/*
 * Renders a bubble's body either through MarkdownBody or as a single styled Text. For plain text
 * it parses the JSON content, bolds mentions, underlines links, tints the whole body or the
 * pressed link, and then maps emoji. That result is cached on the inputs that change styling. The
 * display-to-raw index map, layout coordinates and TextLayoutResult are written into the shared
 * LinkHit and TextSelectState, so after each layout those objects describe exactly the Text shown.
 */
package im.app.ui.chat

import im.core.presentation.EmojiFaces
import im.app.ui.theme.withEmoji
import im.core.protocol.Mention
import im.core.presentation.MdBlock
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.core.model.Message
import im.core.presentation.TextLinks
import im.core.presentation.TimelineItem
import im.core.protocol.ProtocolJson
import im.core.protocol.TextContent

/**
 * 消息气泡正文渲染。有预解析 markdown 时交给 MarkdownBody；否则把文本消息构建为带样式文本
 * （@ 提及加粗、链接下划线、选中/按住底色、emoji 映射）渲染，非文本类型显示升级提示。
 */
@Composable
internal fun MessageTextBody(
  m: Message,                                  // 消息（取正文/类型）
  item: TimelineItem.Bubble,                    // 时间线气泡项（取 mine）
  md: List<MdBlock>?,                           // 预解析 markdown；null 时走纯文本渲染
  links: List<TextLinks.Link>,                  // 链接区段
  hit: LinkHit,                                 // 链接命中态（pressed / toRaw）
  textSel: TextSelectState,                     // 文本选择会话
  selected: Boolean,                            // 本消息处于选中态
  c: ImColors,                                  // 类型化语义色令牌
  contentColor: Color,                          // 气泡文字色
  context: Context,                             // 打开链接用
  mdHit: MdLinkHit,                             // markdown 链接命中
) {
  if (md != null) {
    val mdLink = if (item.mine) c.linkOnAccent else c.link
    // 边框色：深底用半透明反色，浅底用边框色。
    val selBg = if (item.mine) c.onAccent.copy(alpha = 0.22f) else c.border
    // 选中底色，未选中为 null。
    val isSel = if (!selected) null else if (item.mine) c.onAccent.copy(alpha = 0.26f) else c.borderStrong
    MarkdownBody(
      blocks = md,                               // 解析单元（块级）
      color = contentColor,                      // 正文色
      link = mdLink,                             // 链接色
      press = selBg,                             // 按住底色
      selection = isSel,                         // 选中底色（nullable）
      hit = mdHit,                               // markdown 链接命中
      onCopyCode = remember(context) { { code: String -> copy(context, code) } },
    )
  } else {
    val linkC = if (item.mine) c.linkOnAccent else c.link       // 链接色
    val pressed = hit.pressed                         // 当前按住的链接段（null = 无按住态）
    // 选中底色：深底用半透明反色、浅底用深边框色；也用于绘制文本选区。
    val chipBg = if (item.mine) c.onAccent.copy(alpha = 0.26f) else c.borderStrong
    // 本消息被选中且无文本选区时，整段正文铺选中底色。
    val wholeBg = if (selected && textSel.range == null) chipBg else null
    // 按住链接的底色（整段已铺底色时不加）。
    val textSelBg = if (item.mine) c.onAccent.copy(alpha = 0.22f) else c.border
    // The text is rebuilt only when the content, links, link color, pressed link or tints change.
    // Selection state reaches the builder only through wholeBg.
    val built = remember(m.content, links, linkC, pressed, wholeBg, textSelBg) {
      val sb = AnnotatedString.Builder()
      if (m.type == "text") {
        // Unparseable JSON or content yields null rather than throwing, and the bubble then
        // renders empty text.
        val tc = runCatching { TextContent.parse(ProtocolJson.parseToJsonElement(m.content)) }.getOrNull()
        val text = tc?.text ?: ""                                   // 正文纯文
        var i = 0                                                   // 已写入的正文位置
        (tc?.mentions ?: emptyList()).mapNotNull { runCatching { ProtocolJson.decodeFromJsonElement(Mention.serializer(), it) }.getOrNull() }.sortedBy { it.offset }.forEach {       // @ 提及高亮（粗体）
          // Clamping the start to i makes an overlapping mention bold only the part not already
          // written. For example, in "hi @bob ok" a mention at 3 with length 4 appends "hi ",
          // bolds "@bob" and sets i to 7. A later mention at 5 with length 4 then bolds only
          // indices 7 to 8.
          val s = it.offset.coerceIn(i, text.length)                  // 段夹限（越界/负数不抛）
          val e = (it.offset + it.length).coerceIn(s, text.length)
          sb.append(text.substring(i, s))
          sb.withStyle(SpanStyle(fontWeight = FontWeight(700))) { sb.append(text.substring(s, e)) }
          i = e
        }
        sb.append(text.substring(i))                       // 余段纯文本
        if (wholeBg != null) {
          // The whole-body tint is added before the link styles, so links keep their own color and
          // underline over it.
          sb.addStyle(SpanStyle(background = wholeBg), 0, sb.length)
        }
        links.forEach { link ->
          if (link.end <= sb.length) {
            sb.addStyle(SpanStyle(color = linkC, textDecoration = TextDecoration.Underline), link.start, link.end)
            // The pressed tint is left out when the whole body is already tinted, so the two
            // backgrounds never stack.
            if (link == pressed && wholeBg == null) {
              sb.addStyle(SpanStyle(background = textSelBg), link.start, link.end)
            }
          }
        }
      } else {
        // Non-text messages skip mentions, links and tints entirely.
        sb.append("[不支持的消息类型，请升级]")
      }
      // withEmojiMapped returns a pair: the display text and the mapping from display positions
      // back to the raw text.
      sb.toAnnotatedString().withEmojiMapped()                       // emoji 映射
    }
    val styledText = built.first                                    // Text 取带样式文本
    // This is assigned on every recomposition, so LinkHit converts tap positions with the mapping
    // that belongs to the text currently shown.
    hit.toRaw = built.second                                        // 显示位置 → 原文位置映射

    Text(
      text = styledText,
      modifier = Modifier
        .onPlaced(remember<(LayoutCoordinates) -> Unit>(hit) { { hit.textCoords = it } })
        .onGloballyPositioned(remember<(LayoutCoordinates) -> Unit>(textSel) { { textSel.coords = it } })
        // 文本选区绘制在正文之下。
        .drawBehind(remember<DrawScope.() -> Unit>(textSel, chipBg) { { textSel.drawSelection(this, chipBg) } }),
      color = contentColor, style = ImType.body,
      onTextLayout = remember(hit, textSel) {
        { layoutResult: TextLayoutResult ->
          hit.layout = layoutResult
          // Both objects receive the same layout result, so link hit-testing and selection measure
          // character positions identically.
          textSel.layout = layoutResult
        }
      },
    )
  }
}

/** The text with face codes shown as emoji, and the map from shown offsets back to raw offsets. */
internal fun AnnotatedString.withEmojiMapped(): Pair<AnnotatedString, (Int) -> Int> {
    val shown = withEmoji()
    if (EmojiFaces.find(text).isEmpty()) return shown to { it }
    val display = EmojiFaces.display(text)
    return shown to { offset -> display.toRaw(offset) }
}
