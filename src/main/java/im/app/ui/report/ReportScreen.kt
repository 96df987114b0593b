/*
 * Builds the complaint page: a heading chosen from the target's type, a single-choice list of
 * reasons, an optional note capped at 200 code points, a row of up to four evidence thumbnails,
 * and a submit button. All mutable state lives in ReportViewModel. The composable reads vm.reason,
 * vm.text, vm.shots and vm.submitting and changes them only through the view model's methods or
 * the text setter. Images from the media picker and files from the document picker both end up in
 * vm.add. ShotTile and AddTile draw the fixed-size tiles of the screenshot row.
 */
package im.app.ui.report

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.jk.im.R
import im.app.AccountSession
import im.app.media.MediaFiles
import im.app.ui.components.CheckCircle
import im.app.ui.components.ImIcon
import im.app.ui.components.ImTextField
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.RowDivider
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.Section
import im.app.ui.components.dashedBorder
import im.app.ui.components.sectionPageColor
import im.app.ui.components.stretchOverscroll
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.Reports

/**
 * 投诉二级页：投诉对象标题 → 「投诉原因」单选列表 → 「补充说明」→ 「截图」（至多 4 张）→ 提交。
 */
@Composable
fun ReportScreen(session: AccountSession, media: MediaFiles, target: ReportTarget, onBack: () -> Unit) {
    val colors = LocalImColors.current
    // The key contains the target's string form, so each distinct target gets its own view model
    // in the store. The factory lambda runs only when no instance exists yet for that key.
    val vm: ReportViewModel = viewModel(key = "report-$target") { ReportViewModel(session, media, target) }
    val users by session.users.collectAsStateWithLifecycle()
    // remember(session) keeps one flow per session across recompositions, so collection is not
    // restarted. Until the first emission the map is empty, so the group label falls back to the
    // plain "群聊".
    val groups by remember(session) { session.db.groups.observeAll() }.collectAsStateWithLifecycle(emptyList())
    // Type 1 is a user, type 2 is a group, and any other value is treated as chat records. For
    // example, type 3 with two seqs and an unknown user 42 gives "投诉 2 条聊天记录（用户42）".
    val targetLabel = when (target.type) {
        1 -> "投诉对象：${users[target.userId]?.name ?: "用户${target.userId}"}"
        2 -> "投诉群聊：${groups.firstOrNull { it.groupId == target.groupId }?.name ?: "群聊"}"
        else -> "投诉 ${target.seqs.size} 条聊天记录（${users[target.userId]?.name ?: "用户${target.userId}"}）"
    }
    // 选图：相册多选，至多 4 张
    val pickImages = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(4),
    ) { vm.add(it) }
    // 文档选择器：选一个文件
    val pickFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) vm.add(listOf(uri)) }
    // The lambda is remembered on vm and both launchers, so AddTile receives a stable reference.
    // vm.pick is handed both launchers and chooses which one to start.
    val pickEvidence = remember(vm, pickImages, pickFiles) { { vm.pick(pickImages, pickFiles) } }
    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        // 顶栏：白底二级页标题栏
        Box(Modifier.fillMaxWidth().background(colors.surface)) {
            SecondaryAppBar("投诉", onBack)
        }
        Column(Modifier.fillMaxSize().stretchOverscroll().verticalScroll(rememberScrollState())) {
            Text(
                targetLabel,
                Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
                colors.text3,
                style = ImType.caption,
            )

            // 标准分区头部（Section.header）的题目：用于勾选的大类选项
            Section(title = "投诉原因") {
                // The rows come from the shared Reports.REASONS list. The index is used only to
                // decide where dividers go.
                Reports.REASONS.forEachIndexed { index, reason ->
                    val pickReason = remember(vm, reason) { { vm.pickReason(reason) } }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = ROW_HEIGHT)
                            .clickable(onClick = pickReason)
                            .padding(horizontal = PAGE_GUTTER),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(reason.label, Modifier.weight(1f), colors.text, style = ImType.panel)
                        // Selection is compared by code, not by object. A row shows as checked
                        // only when vm.reason equals that reason's code.
                        CheckCircle(checked = vm.reason == reason.code)
                    }
                    // A divider is drawn only between rows, so n reasons produce n − 1 dividers
                    // and the last row has none.
                    if (index < Reports.REASONS.lastIndex) RowDivider()
                }
            }

            // 标准分区头部（Section.header）的题目：用于补充说明
            Section(title = "补充说明") {
                Column(
                    Modifier.fillMaxWidth().padding(start = PAGE_GUTTER, top = 12.dp, end = PAGE_GUTTER, bottom = 8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    ImTextField(
                        value = vm.text,
                        onValueChange = remember(vm) {
                            { value ->
                                // 卡上限：按码点裁剪（不切坏 emoji 之类代理对）
                                val cut = if (value.codePointCount(0, value.length) > 200)
                                    // offsetByCodePoints(0, 200) returns the char index just after
                                    // the 200th code point, so a surrogate pair is never split.
                                    // For example, 199 letters followed by two emoji keep the
                                    // letters and the first emoji, which is 201 chars but 200 code
                                    // points.
                                    value.substring(0, value.offsetByCodePoints(0, 200)) else value
                                vm.text = cut
                            }
                        },
                        placeholder = "选填",
                        singleLine = false,
                        minHeight = 110.dp,
                        maxLines = 8,
                    )
                    // The counter counts code points, as the cap does, so one emoji counts as 1
                    // even though it takes two chars.
                    Text(
                        "${vm.text.codePointCount(0, vm.text.length)}/200",
                        Modifier.fillMaxWidth().padding(top = 6.dp),
                        colors.text4,
                        textAlign = TextAlign.End,
                        style = ImType.caption,
                    )
                }
            }

            // 标准分区头部（Section.header）的题目：用于截图
            Section(title = "截图") {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each remove lambda is keyed on its own shot, so every tile keeps a callback
                    // bound to the correct image.
                    vm.shots.forEach { shot ->
                        ShotTile(shot, remember(vm, shot) { { vm.remove(shot) } })
                    }
                    // The add tile disappears once four shots are present, which matches the limit
                    // of 4 given to the media picker.
                    if (vm.shots.size < 4) AddTile(pickEvidence)
                }
            }

            // 主按钮，提交中时文案随之变
            PrimaryButton(
                text = when {
                    // The label switches while vm.submitting is true. The button is also disabled
                    // then, and whenever vm.reason is outside 1..7, so a second tap cannot start
                    // another submit. onBack is passed to vm.submit as its callback.
                    vm.submitting -> "提交中…"
                    else -> "提交"
                },
                onClick = remember(vm, onBack) {
                    { vm.reason?.let { code -> vm.submit(code) { onBack() } } }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = PAGE_GUTTER, top = 24.dp, end = PAGE_GUTTER, bottom = 24.dp),
                heightDp = 46.dp,
                enabled = !vm.submitting && vm.reason in 1..7,
            )
        }
    }
}

/**
 * The thumbnails and the add tile share this size, so all tiles in the row line up.
 */
val TILE = 64.dp

/** 截图缩略图：图片 + 右上角 ×，点 × 去掉这张。 */
@Composable
fun ShotTile(shot: ReportShot, onRemove: () -> Unit) {
    val colors = LocalImColors.current
    // TopStart places the image at the tile's origin. The remove target is then aligned separately
    // to the top-right corner.
    Box(Modifier.size(TILE), contentAlignment = Alignment.TopStart) {
        // Crop fills the square without distortion. The fillQuiet background shows while the image
        // is loading.
        AsyncImage(
            model = shot.uri,
            contentDescription = null,
            modifier = Modifier
                .size(TILE)
                .clip(RoundedCornerShape(ImRadius.small))
                .background(colors.fillQuiet),
            contentScale = ContentScale.Crop,
        )
        // 角标 × 的点按区 36dp
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset(x = 8.dp, y = (-8).dp)
                .size(36.dp)
                .clickable(
                    onClickLabel = "去掉这张截图",
                    onClick = onRemove,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The 20dp visible circle is centred inside a 36dp touch area. That area is shifted
            // 8dp outward, so it reaches past the tile's corner.
            Box(
                Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(colors.ink.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center,
            ) { ImIcon(R.drawable.ic_close, colors.onInk, 14.dp) }
        }
    }
}

/** 截图：虚线描边的「添加」方块。 */
@Composable
fun AddTile(onClick: () -> Unit) {
    // clip comes before clickable, so the press ripple follows the rounded corners of the dashed
    // square.
    val colors = LocalImColors.current
    Box(
        Modifier
            .size(TILE)
            .clip(RoundedCornerShape(ImRadius.small))
            .dashedBorder(colors.borderStrong, ImRadius.small)
            .clickable(
                onClickLabel = "添加截图",
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) { ImIcon(R.drawable.ic_add, colors.text4, 24.dp) }
}
