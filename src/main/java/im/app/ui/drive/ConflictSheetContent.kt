/*
 * Builds the bodies of several bottom sheets and one image pager page as small classes, each with
 * a composable invoke operator that runs inside the caller's ColumnScope or PagerScope. Every
 * sheet gets its colors and inputs through the constructor and reports a choice only by passing a
 * block to sheet.dismiss, so resolve, onApprove, onSet or verify run as part of dismissing, while
 * a plain cancel calls dismiss with no block. ConflictSheetContent shares a caller-owned
 * MutableState for the apply-to-all-later flag and reads it when a choice is made.
 * ImagePreviewPage picks an image model for each page from a local host file, an attachment loader
 * or the raw URL string.
 */
package im.app.ui.drive

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.jk.im.R
import im.app.media.AttachmentImage
import im.app.ui.components.CheckCircle
import im.app.ui.components.Divider
import im.app.ui.components.ImIcon
import im.app.ui.components.ImSheetScope
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.SecondaryButton
import im.app.ui.components.emojiText
import im.app.ui.container.HostFiles
import im.app.ui.container.PreviewRequest
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType
import im.app.ui.assistant.AssistantActionDetail
import im.core.presentation.DriveUi
import im.core.model.ReactionCount
import im.core.presentation.OrgTree
import im.core.presentation.ReactionTexts
import im.core.presentation.VerifyFlow
import im.core.presentation.VerifyPanel
import im.core.presentation.WorkStatuses
import im.core.protocol.AssistantAction

/** 同名文件冲突 sheet（替换 / 保留两者 / 跳过，可勾选后面的同名文件都这样处理）。 */
internal class ConflictSheetContent(
    private val colors: ImColors,
    private val ask: DriveUploader.Ask,
    private val rememberForAll: MutableState<Boolean>,
) {
    /**
     * Each of the three choices reads rememberForAll.value inside its click lambda rather than the
     * checked value captured below, so resolve always gets the flag as it stands at the moment of
     * the tap.
     */
    @Composable
    operator fun ColumnScope.invoke(sheet: ImSheetScope) {
        // The file name is part of the title, and maxLines = 2 with an ellipsis keeps a very long
        // name from pushing the buttons down.
        Text(
            text = "已有同名文件「${ask.name}」",
            color = colors.text, style = ImType.head,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = PAGE_GUTTER),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PrimaryButton(
                "替换为新版本",
                { sheet.dismiss { ask.resolve(DriveUi.Conflict.VERSION, rememberForAll.value) } },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.size(8.dp))
            SecondaryButton(
                "保留两者",
                { sheet.dismiss { ask.resolve(DriveUi.Conflict.RENAME, rememberForAll.value) } },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.size(4.dp))
            // Skip is drawn as a bare clickable Box rather than a button, with a 44dp minimum
            // height so the tap target stays usable, and it resolves with Skip plus the same
            // shared flag.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .combinedClickableCompat({
                        sheet.dismiss { ask.resolve(DriveUi.Conflict.SKIP, rememberForAll.value) }
                    }),
                contentAlignment = Alignment.Center,
            ) {
                Text("跳过", color = colors.text2, style = ImType.panel)
            }
        }
        // Reading .value during composition subscribes this block to the state, so flipping the
        // flag recomposes and CheckCircle redraws with the new value.
        val checked = rememberForAll.value
        // The whole row toggles the flag, not just the circle; because padding comes after the
        // click modifier, the padded area also takes taps.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickableCompat({ rememberForAll.value = !rememberForAll.value })
                .padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
        ) {
            CheckCircle(checked)
            Spacer(Modifier.width(8.dp))
            Text(
                text = "后面的同名文件都这样处理",
                color = colors.text2, style = ImType.caption,
            )
        }
    }
}

/** 助手动作确认 sheet。 */
internal class AssistantActionSheetContent(
    private val colors: ImColors,
    private val action: AssistantAction,
    private val onApprove: () -> Unit,
) {
    /**
     * Approval reaches onApprove only through the confirm button's dismiss block; cancel dismisses
     * with nothing to run.
     */
    @Composable
    operator fun ColumnScope.invoke(sheet: ImSheetScope) {
        // navigationBarsPadding keeps the button row above the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = PAGE_GUTTER)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "星河助手将以你的身份执行",
                color = colors.text3,
                style = ImType.caption,
                modifier = Modifier.padding(top = 18.dp),
            )
            Text(
                action.title,
                color = colors.text,
                style = ImType.head,
                modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
            )
            // Only the action detail is wrapped in SheetScroll, while the header texts and the
            // button row stay outside it.
            SheetScroll {
                AssistantActionDetail(action)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp, bottom = 16.dp),
            ) {
                // Both buttons carry weight 1f, so they split the row width evenly after the 10dp
                // gap.
                SecondaryButton("取消", { sheet.dismiss() }, modifier = Modifier.weight(1f))
                PrimaryButton(
                    "确认",
                    { sheet.dismiss { onApprove() } },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** 回应详情 sheet。 */
internal class ReactionWhoSheetContent(
    private val colors: ImColors,
    private val reactions: List<ReactionCount>,
    private val nameOf: (String) -> String,
) {
    /**
     * The body is an expression returning the Column call's Unit; an empty reactions list leaves
     * only the heading.
     */
    @Composable
    operator fun ColumnScope.invoke(sheet: ImSheetScope): Unit = Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
            Text(
                "回应",
                color = colors.text,
                style = ImType.panel,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // 每种回应一组：标题为「表情 名称 · 数量」，名单超出已知用户时补「等 N 人」
            val groups = reactions.map { reaction ->
                val head = listOf(OrgTree.glyph(reaction.emoji), OrgTree.label(reaction.emoji))
                    .filter { it.isNotEmpty() }
                    .joinToString(" ")
                // The head is built from the emoji's glyph and label, with empty parts dropped, so
                // when the glyph is empty the title is just the label followed by " · " and the
                // count.
                val title = "$head · ${reaction.count}"
                // A suffix is added only when the count exceeds the known user ids; for example,
                // count 5 with 2 ids gives "等 5 人", while count 2 with 2 ids gives none.
                val more = if (reaction.count > reaction.userIds.size) "等 ${reaction.count} 人" else ""
                // Ids are mapped through nameOf and joined with 、, then joined with the suffix;
                // with no ids the empty name list is filtered out and only the suffix remains.
                val names = listOf(reaction.userIds.joinToString("、") { nameOf(it.toString()) }, more)
                    .filter { it.isNotEmpty() }
                    .joinToString(" ")
                // The emoji is kept on each group, but only the title and names are drawn below.
                ReactionTexts.WhoGroup(reaction.emoji, title, names)
            }
            groups.forEach { group ->
                Text(
                    text = group.title.emojiText(true),
                    color = colors.text2,
                    style = ImType.caption,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Text(
                    text = group.names,
                    color = colors.text,
                    style = ImType.panel,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
}

/** 图片预览分页。 */
internal class ImagePreviewPage(
    private val request: PreviewRequest,
    private val hostFiles: HostFiles,
    private val onClick: () -> Unit,
) {
    /**
     * Called once for each pager page to load that page's image and pass taps to onClick.
     */
    @Composable
    operator fun PagerScope.invoke(page: Int) {
        // The page is used directly as an index into request.urls, so the pager's page count must
        // not exceed the list size.
        val u = (request.urls as List<*>)[page] as String
        // 本地已有的文件直接加载；fileBaseUrl 下的虚拟 URL 仅在 id 段不含 ? # .. 时按附件加载。
        val entry = hostFiles.resolve(u)
        // A local host file always wins; the fileBaseUrl check runs only when hostFiles.resolve
        // returns null.
        val imageModel: Any? = if (entry != null) entry.file else run {
            val base = request.fileBaseUrl
            // With no base URL, or a URL outside it, the plain string is handed to AsyncImage
            // unchanged.
            if (base.isNullOrEmpty() || !u.startsWith(base)) return@run u
            // The id is everything after the base; with base B, the URL B + "abc" gives "abc".
            val fid = u.substring(base.length)
            // An empty id (URL equal to the base) or one holding ?, # or .. is rejected, so B +
            // "../x" falls back to the raw string.
            val safe = fid.isNotEmpty() && '?' !in fid && '#' !in fid && ".." !in fid
            if (safe) AttachmentImage(u, true) else u
        }
        // indication = null with a remembered interaction source makes a tap call onClick without
        // drawing a ripple; ContentScale.Fit keeps the whole image visible.
        AsyncImage(
            model = imageModel,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                ),
        )
    }
}

/** 自动清除选项 sheet。 */
internal class ClearOptionSheetContent(
    private val colors: ImColors,
    private val onSet: (WorkStatuses.ClearOption) -> Unit,
    private val current: WorkStatuses.ClearOption?,
) {
    /**
     * Choosing a row calls onSet through dismiss; current only decides where the check mark is
     * drawn.
     */
    @Composable
    operator fun ColumnScope.invoke(sheet: ImSheetScope) {
        Text(
            text = "自动清除",
            color = colors.text,
            style = ImType.head,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 14.dp),
        )
        Divider()
        // One row per ClearOption entry, in the enum's declaration order.
        val options = WorkStatuses.ClearOption.entries
        options.forEachIndexed { idx, x ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp)
                    .clickable { sheet.dismiss { onSet(x) } }
                    .padding(horizontal = PAGE_GUTTER),
            ) {
                Text(
                    text = x.label,
                    color = colors.text,
                    style = ImType.panel,
                    modifier = Modifier.weight(1f),
                )
                // The check mark appears only on the entry equal to current; a null current marks
                // none.
                if (x == current) ImIcon(R.drawable.ic_check, colors.text, 20.dp)
            }
            // Dividers go between rows only, never after the last one.
            if (idx < options.lastIndex) Divider()
        }
        // An 8dp band in the sunk surface color sets the cancel row apart from the options.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 8.dp)
                .background(colors.surfaceSunk),
        )
        // Cancel dismisses without calling onSet, so the current option is left as it was.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .clickable { sheet.dismiss() },
        ) {
            Text("取消", color = colors.text, style = ImType.panel)
        }
    }
}

/** 验证确认 sheet。 */
internal class VerifyConfirmSheetContent(
    private val colors: ImColors,
    private val confirm: VerifyPanel.Confirm,
    private val verifyFlow: VerifyFlow,
) {
    /**
     * The verify button posts Ok for the confirm panel to verifyFlow through dismiss; cancel only closes
     * the sheet.
     */
    @Composable
    operator fun ColumnScope.invoke(sheet: ImSheetScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = PAGE_GUTTER, top = 24.dp, end = PAGE_GUTTER),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(colors.fillQuiet),
            ) {
                ImIcon(R.drawable.ic_lock, colors.text2, 24.dp)
            }
            Spacer(Modifier.height(16.dp))
            Text(
                text = confirm.title,
                color = colors.text,
                style = ImType.panel.copy(fontWeight = FontWeight.Bold),
                textAlign = TextAlign.Center,
            )
            // The detail text is left out when empty, so no blank line with its 6dp top padding
            // shows.
            if (confirm.detail.isNotEmpty()) {
                Text(
                    text = confirm.detail,
                    color = colors.text3,
                    style = ImType.caption,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // The 24dp top padding sits inside the button's modifier, after fillMaxWidth, and sets
            // it apart from the texts above.
            PrimaryButton(
                "验证",
                { sheet.dismiss { verifyFlow.post(VerifyFlow.Event.Ok(confirm.id)) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
            )
        }
        // Cancel sits outside the padded column, so its tap area runs the full width of the sheet.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .clickable { sheet.dismiss() },
        ) {
            Text("取消", color = colors.text, style = ImType.panel)
        }
    }
}
