/*
 * Renders the assistant chat's attachment previews in two places: pending drafts appear as one
 * horizontally scrolling row, and a sent turn's attachments appear as a right-aligned column.
 * Drafts are split by kind into DraftImage thumbnails and DraftFile cards. Each draft carries a
 * RemoveButton that reports the draft's key through onRemove. Sent turns show images first, sized
 * from the view model's recorded dimensions, and then files that open through LocalFilePreview.
 * Both paths pass onImages an image list and a start index, and SentImage calls the view model's
 * loadHistory when an image fails to load.
 */
package im.app.ui.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import im.app.ui.components.FileTypeIcon

import com.jk.im.R

import im.app.media.AttachmentImage
import im.app.ui.components.ImIcon
import im.app.ui.components.NetImage
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.Spinner
import im.app.ui.media.LocalFilePreview
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.CardUi
import im.core.presentation.ViewerImage
import im.core.protocol.FileContent
import im.app.ui.media.FilePreviewArgs
import im.core.presentation.Size
import im.core.protocol.AssistantAttachment
import im.core.protocol.AssistantTurn

import java.io.File

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Each shape is used for both clip and border, so the outline follows the rounded corners. Drafts
 * get 10dp corners and sent blocks get 12dp.
 */
val DRAFT_SHAPE = RoundedCornerShape(10.dp)
val SENT_SHAPE = RoundedCornerShape(12.dp)

/** 待发送附件：图片缩略图 / 文件卡片，横向滚动排成一行。 */
@Composable
fun DraftAttachments(
    drafts: List<AttachmentDraft>,
    onRemove: (String) -> Unit,
    onImages: (List<ViewerImage>, Int) -> Unit,
) {
    // The padding before horizontalScroll sits outside the scrolling area and spaces the row from
    // what follows. The padding after it is part of the scrolled content, so the first and last
    // items keep a 4dp inset even when scrolled fully.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .horizontalScroll(rememberScrollState())
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keying by the draft key keeps each item's composition state attached to its own draft
        // when another draft is removed or inserted, instead of shifting by position.
        drafts.forEach { d ->
            key(d.key) {
                if (d.kind == "image")
                    DraftImage(d, { onRemove(d.key) }) {
                        // 点开已选图片的大图，从当前这张开始
                        val images = drafts.filter { it.kind == "image" }
                        // The index counts image drafts only. For example, drafts [file, imgA,
                        // imgB] with imgB tapped give images [imgA, imgB] and start index 1.
                        onImages(images.map { aoyaImageOf(it.source) }, images.indexOf(d))
                    }
                else DraftFile(d) { onRemove(d.key) }
            }
        }
    }
}

/** 待发送文件：和消息里的附件卡片同一个版式（类型图标 + 名称/大小），方块更小、叠一个关闭角标。 */
@Composable
fun DraftFile(draft: AttachmentDraft, onRemove: () -> Unit) {
    val colors = LocalImColors.current
    Box(
        modifier = Modifier
            .width(180.dp)
            .heightIn(min = 72.dp)
            .clip(DRAFT_SHAPE)
            .background(colors.fillQuiet)
            .border(1.dp, colors.border, DRAFT_SHAPE),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 28dp end padding keeps the name clear of the close dot, which reaches 22dp in from
        // the card's right edge.
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth()
                .padding(start = 10.dp, top = 8.dp, end = 28.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // While uploading, the icon is dimmed to 40% and the spinner is centred over it in
                // the same Box.
                FileTypeIcon(
                    "",
                    draft.name,
                    28.dp,
                    if (draft.uploading) Modifier.alpha(0.4f) else Modifier,
                )
                if (draft.uploading) Spinner(18.dp, colors.text2)
            }
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text whatever width is left after the icon and spacer, so long
            // names wrap and ellipsize inside the 180dp card.
            FileNameAndSize(name = draft.name, size = draft.size, modifier = Modifier.weight(1f))
        }
        // It is placed after the Row so it draws on top and receives taps in the top-right corner.
        RemoveButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd))
    }
}

/** 待发送图片：72dp 方块缩略图，点开看大图，上传中盖一层转圈。 */
@Composable
fun DraftImage(draft: AttachmentDraft, onRemove: () -> Unit, onView: () -> Unit) {
    val colors = LocalImColors.current
    Box(
        modifier = Modifier
            .size(72.dp)
            .clip(DRAFT_SHAPE)
            .border(1.dp, colors.border, DRAFT_SHAPE)
            .clickable(onClickLabel = "看大图", onClick = onView),
        contentAlignment = Alignment.TopStart,
    ) {
        NetImage(data = draft.source, contentDescription = "图片", modifier = Modifier.fillMaxSize())
        // The 35% black layer covers the whole thumbnail during upload, and the spinner is centred
        // on it.
        if (draft.uploading) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) { Spinner(20.dp, Color.White) }
        }
        // It is drawn last so it stays above the upload overlay and can still remove the draft
        // mid-upload; its own clickable takes those taps instead of onView.
        RemoveButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd))
    }
}

/** 文件名（为空时显示「文件」）+ 大小（大于 0 才显示）。 */
@Composable
fun FileNameAndSize(name: String, size: Long, modifier: Modifier) {
    val colors = LocalImColors.current
    Column(modifier = modifier) {
        Text(name.ifEmpty { "文件" }, color = colors.text, style = ImType.caption,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (size > 0) {
            Text(CardUi.format(size), color = colors.text4, style = ImType.meta, maxLines = 1)
        }
    }
}

/** 右上角关闭角标：底层是 32dp 透明点击区，视觉小点挂在角落里。 */
@Composable
fun RemoveButton(onClick: () -> Unit, modifier: Modifier) {
    val colors = LocalImColors.current
    // The whole 32dp square is the touch target. The 18dp dot sits 4dp in from the top-right
    // corner, so taps near the dot still count.
    Box(
        modifier = modifier
            .size(32.dp)
            .clickable(onClickLabel = "去掉", onClick = onClick),
        contentAlignment = Alignment.TopEnd,
    ) {
        Box(
            modifier = Modifier
                .padding(4.dp)
                .size(18.dp)
                .clip(CircleShape)
                .background(colors.ink),
            contentAlignment = Alignment.Center,
        ) {
            ImIcon(R.drawable.ic_close, tint = colors.onInk, size = 12.dp)
        }
    }
}

/** 已发出消息上的附件块（靠右）：图片在前，文件在后。 */
@Composable
fun SentAttachments(
    model: AssistantViewModel,
    t: AssistantTurn,
    onImages: (List<ViewerImage>, Int) -> Unit,
) {
    // Filtering reruns only when the attachments list changes. Only kind "image" counts as an
    // image, and every other kind is listed as a file.
    val images = remember(t.attachments) { t.attachments.filter { it.kind == "image" } }
    val files = remember(t.attachments) { t.attachments.filterNot { it.kind == "image" } }
    // 可用宽度：屏宽减去两侧页边距
    val available = LocalConfiguration.current.screenWidthDp - PAGE_GUTTER.value.toInt() * 2
    // index is a position within images, not within all attachments.
    fun open(index: Int) = onImages(images.map { aoyaImageOf(it.url) }, index)
    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            // —— 单张：按图的实际比例缩放，宽不超过可用宽度的 60%，高不超过 280dp ——
            images.size == 1 -> {
                val a = images[0]
                // Sizes are looked up by url. A missing entry, or a dimension of 0 or less, falls
                // through to the square placeholder of min(maxW, 280).
                val wh = model.imageSizes[a.url]
                val imgW = wh?.first?.toInt() ?: 0
                val imgH = wh?.second?.toInt() ?: 0
                // maxW is 60% of the available width, rounded, with a floor of 48; for example,
                // 328 gives 197. The floor also keeps coerceIn(48, maxW) valid, because coerceIn
                // throws when its minimum exceeds its maximum.
                val maxW = (available * 0.6).roundToInt().let { if (it < 48) 48 else it }
                val size = if (imgW > 0 && imgH > 0) {
                    // A scale cap of 1.0 means images are never enlarged, and the other two terms
                    // fit the width and the height. For example, 1000×400 with maxW 197 scales by
                    // 0.197 to 197×79. A 2000×100 strip gives 197×10, whose height is raised to
                    // 48, which keeps it tappable but changes the aspect ratio.
                    val scale = minOf(1.0, maxW / imgW.toDouble(), 280.0 / imgH.toDouble())
                    Size((imgW * scale).roundToInt().coerceIn(48, maxW), (imgH * scale).roundToInt().coerceIn(48, 280))
                } else {
                    // 尺寸未知：方块占位
                    Size(minOf(maxW, 280), minOf(maxW, 280))
                }
                SentImage(model, a, size.width.dp, size.height.dp) { open(0) }
            }
            // —— 多张：一律 ≤120dp 的宫格（最多两张一行），每张都能单独点开 ——
            images.size > 1 -> {
                // Two cells plus the 6dp gap should fit the available width, with a cap of 120 and
                // a floor of 48, using integer division. For example, 328 gives 161, which is
                // capped to 120.
                val cell = (((available - 6) / 2).coerceAtMost(120)).let { if (it < 48) 48 else it }.dp
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
                    // Chunking the indices gives rows like [[0,1],[2,3],[4]], so an odd last image
                    // sits alone in a right-aligned row.
                    images.indices.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { idx ->
                                val a = images[idx]
                                SentImage(model, a, cell, cell) { open(idx) }
                            }
                        }
                    }
                }
            }
        }
        // The turn's createdAt goes with each file, so the preview message carries the turn's
        // time.
        files.forEach { SentFile(it, t.createdAt) }
    }
}

@Composable
fun SentFile(attachment: AssistantAttachment, createdAt: Long) {
    val colors = LocalImColors.current
    // 点开走文件预览
    val preview = LocalFilePreview.current
    Row(
        modifier = Modifier
            .widthIn(max = 280.dp)
            .clip(SENT_SHAPE)
            .background(colors.surface)
            .border(1.dp, colors.border, SENT_SHAPE)
            .clickable {
                // The attachment is wrapped as FilePreviewArgs whose content carries its url, name and
                // size, which is the value the preview callback accepts.
                preview?.invoke(FilePreviewArgs(0, 0, 0, createdAt,
                    FileContent(attachment.url, attachment.name, attachment.size, "application/octet-stream").toJson().toString()))
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FileTypeIcon("", attachment.name, 32.dp)
        Spacer(Modifier.width(10.dp))
        FileNameAndSize(name = attachment.name, size = attachment.size, modifier = Modifier.weight(1f))
    }
}

@Composable
fun SentImage(model: AssistantViewModel, attachment: AssistantAttachment,
              width: Dp, height: Dp, onClick: () -> Unit) {
    val colors = LocalImColors.current
    // 先用本地已有的文件，没有再按 url 加载
    val path = attachment.url
    // The source is chosen once per url. A local path is used only when localImages maps the url
    // to an existing file. Otherwise a non-empty url is loaded as the original image, and an empty
    // url yields null. A local entry added later is ignored while the url stays the same.
    val source = remember(path) {
        model.localImages[path]?.let { File(it) }?.takeIf { it.isFile }
            ?: path.takeIf { it.isNotEmpty() }
            ?.let { AttachmentImage(it, original = true) }
    }
    NetImage(
        data = source,
        contentDescription = "图片",
        modifier = Modifier
            .size(width, height)
            .clip(SENT_SHAPE)
            .border(1.dp, colors.border, SENT_SHAPE),
        onClick = onClick,
    )
}
