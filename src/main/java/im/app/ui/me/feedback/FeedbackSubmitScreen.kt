/*
 * Builds the feedback submission screen: a type choice, a body text field, screenshot tiles and a
 * read-only block of device details, all driven by the state held in FeedbackSubmitViewModel
 * (type, text, shots, includeCrash, submitting). Taps, text edits and image picker results reach
 * the view model through small callback objects that pick their action by an integer kind. The
 * submit button hands the device info, the latest crash record and onSubmitted to vm.submit. While
 * the form holds unsent input, back presses are caught so a discard dialog can ask first. InfoRow,
 * AddTile, ShotTile and TypeChip are stateless pieces that draw each row and tile.
 */
package im.app.ui.me.feedback

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.jk.im.R
import im.app.AccountSession
import im.app.CrashLog
import im.app.ImApplication
import im.app.ui.components.AskDialog
import im.app.ui.components.ImIcon
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton
import im.app.ui.components.ROW_HEIGHT
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.Section
import im.app.ui.components.dashedBorder
import im.app.ui.components.sectionPageColor
import im.app.ui.components.stretchOverscroll
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.Feedbacks
import im.core.presentation.OrgTree
import im.data.network.FeedbackDeviceDto

/**
 * One side length shared by the add tile and the screenshot tiles, so they line up in the same
 * row; ShotTile also sizes its image to it.
 */
val TILE = 64.dp

/** 提交反馈页:类型、正文、截图,以及随反馈一起提交的设备信息。 */
@Composable
fun FeedbackSubmitScreen(
    app: ImApplication,
    session: AccountSession,
    onBack: () -> Unit,
    openList: () -> Unit,
    onSubmitted: (String) -> Unit,
) {
    val c = LocalImColors.current
    // The factory runs only when the owner has no instance yet, so typed text and chosen shots
    // survive recomposition.
    val vm = viewModel { FeedbackSubmitViewModel(session, app.graph.media) }
    // Collected with the lifecycle; null hides the crash-log row below, and the current value is
    // what gets passed to submit.
    val crash by CrashLog.latest.collectAsStateWithLifecycle()
    // 设备信息只算一次,各字段去掉控制字符并截断长度
    val device = remember {
        // The platform fields may be null, so each falls back to an empty string; after joining
        // with a space, trim drops the stray space when one part is empty, e.g. "" and "X" give "
        // X", then "X".
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        // Positional fields read back later as device.model, device.osVersion and device.appVersion, capped at
        // 64, 64 and 32; the OS release is trimmed before the prefix is added, then the whole
        // string is stripped and trimmed again.
        FeedbackDeviceDto(
            "android",
            Feedbacks.cut(64, OrgTree.strip("$manufacturer $model").trim()),
            Feedbacks.cut(64, OrgTree.strip("Android " + (Build.VERSION.RELEASE ?: "").trim()).trim()),
            Feedbacks.cut(32, OrgTree.strip("1.5.162").trim()),
        )
    }
    // The system picker allows at most 4 images per launch and returns a list of URIs to the kind
    // 0 callback; remember(vm) keeps the same callback object across recompositions.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(4),
        remember(vm) { `FeedbackSubmitScreenKt$$ExternalSyntheticLambda5`(vm, 0) },
    )
    // OpenDocument yields one Uri, or null on cancel, which the kind 1 callback ignores.
    val pickOne = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        remember(vm) { `FeedbackSubmitScreenKt$$ExternalSyntheticLambda5`(vm, 1) },
    )
    // 有系统相册选择器时用它,否则退回文件选择器
    val addShots: () -> Unit = {
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable()) {
            pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } else {
            // The fallback limits the document picker to image MIME types.
            pickOne.launch(arrayOf("image/*"))
        }
    }
    // Drives the discard dialog at the end of this function.
    var askDiscard by remember { mutableStateOf(false) }
    // 已填了内容且不在提交中时,返回前先确认
    val dirty = !vm.submitting && (vm.text.isNotBlank() || vm.shots.isNotEmpty())
    // The app bar arrow uses the same dirty test as the system back handler below.
    val back: () -> Unit = { if (dirty) askDiscard = true else onBack() }
    // Enabled only while dirty; otherwise system back is not caught here and goes to whatever
    // outer handler exists.
    BackHandler(dirty) { askDiscard = true }

    Column(Modifier.fillMaxSize().background(sectionPageColor())) {
        Box(Modifier.fillMaxWidth().background(c.surface)) {
            SecondaryAppBar("帮助与反馈", back) {
                Text(
                    text = "我的反馈",
                    modifier = Modifier
                        .clickable(onClick = openList)
                        .padding(horizontal = 12.dp),
                )
            }
        }
        // The overscroll modifier is applied before verticalScroll so it wraps the scrolling
        // content.
        Column(
            Modifier
                .fillMaxSize()
                .stretchOverscroll()
                .verticalScroll(rememberScrollState()),
        ) {
            Section(title = "反馈类型", first = true) {
                // Kinds 0 and 1 set type to 1 and 2, the same numbers the chips compare against,
                // so any other type value leaves neither chip selected.
                val pickBug = remember(vm) { `FeedbackSubmitScreenKt$FeedbackSubmitScreen$2$2$1$$ExternalSyntheticLambda0`(vm, 0) }
                val pickSuggest = remember(vm) { `FeedbackSubmitScreenKt$FeedbackSubmitScreen$2$2$1$$ExternalSyntheticLambda0`(vm, 1) }
                Row(
                    Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    TypeChip("遇到问题", vm.type == 1, Modifier.weight(1f), pickBug)
                    TypeChip("功能建议", vm.type == 2, Modifier.weight(1f), pickSuggest)
                }
            }
            Section {
                // Kind 2 runs each edit through keepLines and a 500 cut before storing it, so the
                // field shows the normalized text rather than the raw input.
                val onText = remember(vm) { `FeedbackSubmitScreenKt$$ExternalSyntheticLambda5`(vm, 2) }
                BasicTextField(
                    value = vm.text,
                    onValueChange = onText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp)
                        .padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
                    textStyle = ImType.input.copy(color = c.text),
                )
            }
            Section(title = "截图") {
                Row(
                    Modifier.padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each shot gets its own tile with its own remove action, and the add tile
                    // always comes last.
                    vm.shots.forEach { shot -> ShotTile(shot) { vm.remove(shot) } }
                    AddTile(addShots)
                }
            }
            Section(title = "同时提交以下信息") {
                // Any kind other than 0 or 1 flips includeCrash on each tap.
                val toggleCrash = remember(vm) { `FeedbackSubmitScreenKt$FeedbackSubmitScreen$2$2$1$$ExternalSyntheticLambda0`(vm, 2) }
                InfoRow("设备", device.model)
                InfoRow("系统", device.osVersion)
                InfoRow("版本", device.appVersion)
                // The row appears only while a crash record exists, and its value text follows
                // vm.includeCrash.
                if (crash != null) {
                    InfoRow("崩溃日志", if (vm.includeCrash) "附带" else "不附带", toggleCrash)
                }
            }
            Text(
                text = "这些信息只用于排查问题，只有平台的工作人员能看到。",
                modifier = Modifier.padding(start = PAGE_GUTTER, top = 8.dp, end = PAGE_GUTTER),
                color = c.text4,
                style = ImType.caption,
            )
            val label = if (vm.submitting) "提交中…" else "提交"
            // 正文去掉首尾空白后不能为空,且不超过 500 个字符
            val canSubmit = if (!vm.submitting) {
                val trimmed = vm.text.trim()
                trimmed.isNotEmpty() && trimmed.codePointCount(0, trimmed.length) <= 500
            } else {
                false
            }
            // The click reads device and the current crash value at tap time.
            PrimaryButton(
                label,
                { vm.submit(device, crash, onSubmitted) },
                Modifier
                    .fillMaxWidth()
                    .padding(PAGE_GUTTER, 24.dp, PAGE_GUTTER, 24.dp),
                46.dp,
                canSubmit,
            )
        }
    }
    // Confirming clears the flag before navigating back; dismissing or choosing to keep editing
    // only clears it.
    if (askDiscard) {
        AskDialog(
            null,
            "放弃这次反馈？",
            "放弃",
            {
                askDiscard = false
                onBack()
            },
            { askDiscard = false },
            "继续编辑",
        )
    }
}

/** 一行只读信息;给了点击时显示右箭头。 */
@Composable
fun InfoRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    val c = LocalImColors.current
    // clickable comes before padding, so the whole padded row is the touch target; the label keeps
    // at least 72dp so values line up, and the value takes the rest, right-aligned, up to two
    // lines.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = ROW_HEIGHT)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = PAGE_GUTTER, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.widthIn(min = 72.dp),
            color = c.text2,
            maxLines = 1,
            style = ImType.input,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = c.text2,
            textAlign = TextAlign.End,
            maxLines = 2,
            style = ImType.input,
        )
        // The chevron appears only on rows that can be tapped.
        if (onClick != null) {
            ImIcon(R.drawable.ic_chevron_right, tint = c.text5, size = 18.dp, modifier = Modifier.padding(start = 4.dp))
        }
    }
}

/** 添加截图的格子。 */
@Composable
fun AddTile(onClick: () -> Unit) {
    val c = LocalImColors.current
    // Clipping before the border and clickable keeps the ripple inside the rounded corners.
    Box(
        Modifier
            .size(TILE)
            .clip(RoundedCornerShape(ImRadius.small))
            .dashedBorder(c.borderStrong, ImRadius.small)
            .clickable(
                onClickLabel = "添加截图",
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) { ImIcon(R.drawable.ic_add, tint = c.text4, size = 24.dp) }
}

/** 已选截图,带删除。 */
@Composable
fun ShotTile(shot: FeedbackShot, onRemove: () -> Unit) {
    val c = LocalImColors.current
    Box(Modifier.size(TILE), contentAlignment = Alignment.TopStart) {
        // Crop fills the square and cuts off overflow; the fillQuiet background shows behind it
        // until the image draws.
        AsyncImage(
            model = shot.uri,
            contentDescription = null,
            modifier = Modifier
                .size(TILE)
                .clip(RoundedCornerShape(ImRadius.small))
                .background(c.fillQuiet),
            contentScale = ContentScale.Crop,
        )
        // 右上角的删除按钮:点击区 36dp,中间是 20dp 的圆点
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset(8.dp, (-8).dp)
                .size(36.dp)
                .clickable(
                    onClickLabel = "去掉这张截图",
                    onClick = onRemove,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The 36dp hit box sits at the top-right and is shifted 8dp right and 8dp up, so its
            // centre lands 10dp in from each edge; the 20dp dot then sits flush in the tile's
            // corner, while the hit area reaches 8dp past the top and right edges.
            Box(
                Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(c.ink.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center,
            ) { ImIcon(R.drawable.ic_close, tint = c.onInk, size = 14.dp) }
        }
    }
}

/** "反馈类型"单选块,选中时反色。 */
@Composable
fun TypeChip(text: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = LocalImColors.current
    val shape = RoundedCornerShape(ImRadius.small)
    // heightIn sets only a 36dp minimum; clipping before the fill and clickable keeps both
    // rounded, and only the unselected chip draws a 1dp border.
    Box(
        modifier
            .heightIn(36.dp)
            .clip(shape)
            .then(
                if (selected) {
                    Modifier.background(c.text)
                } else {
                    Modifier
                        .background(c.surface)
                        .border(1.dp, c.borderCtrl, shape)
                },
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) c.onInk else c.text2,
            style = if (selected) ImType.chip.copy(fontWeight = FontWeight(600)) else ImType.chip,
        )
    }
}
