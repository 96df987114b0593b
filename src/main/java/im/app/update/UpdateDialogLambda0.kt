/*
 * Renders the app-update bottom sheet from three AppUpdater flows: a short-lived notice, the
 * current update state, and the release manifest. Nothing is drawn until both the state and the
 * manifest are non-null. The state decides what goes under the release notes: a progress bar, the
 * permission hint or the failure message. It also picks the primary button, whose clicks go back
 * to updater.startDownload or updater.retryInstall. A forced manifest changes the title and
 * removes the cancel button.
 */
package im.app.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.app.ui.components.BulletLines
import im.app.ui.components.CancelButton
import im.app.ui.components.Divider
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.SheetButton
import im.app.ui.theme.ImRadius
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.AppUpdate
import kotlinx.coroutines.delay

// 更新面板：按 AppUpdater 的状态显示版本说明、下载进度和操作按钮。
@Composable
fun UpdateHost(updater: AppUpdater) {
    // collectAsState makes this composable recompose whenever the notice flow emits.
    val notice by updater.notice.collectAsState()
    // The effect is keyed on the notice value, so a new notice restarts the 2.4-second timer and
    // an equal value does not.
    notice?.let {
        // 提示停留 2.4 秒后自动清掉
        LaunchedEffect(it) {
            delay(2400)
            // Setting the flow to null makes the let block skip on the next recomposition, which
            // cancels the effect.
            updater._notice.value = null
        }
    }
    // This early return drops the whole sheet while either value is null, but the notice timer
    // above has already been set up.
    val s = updater.state.collectAsState().value ?: return
    val manifest = updater.manifest.collectAsState().value ?: return
    // forced picks the title, shows a disabled button during download and removes the cancel
    // button.
    val forced = s.forced
    // Read once so that both the cancel label and its third argument follow the Downloading state.
    val downloading = s is AppUpdater.State.Downloading
    val c = LocalImColors.current
    ImBottomSheet(updater::dismiss, dismissible = !forced) { sheet ->
        Column(
            Modifier.fillMaxWidth().padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                if (forced) FORCED_TITLE else TITLE,
                color = c.text,
                textAlign = TextAlign.Center,
                style = ImType.head,
            )
            // The header reads, for example, "v1.5.162 → v2.0.0 · " followed by the manifest size
            // as formatted by AppUpdate.sizeText.
            Text(
                "v1.5.162 → v${manifest.versionName} · ${AppUpdate.sizeText(manifest.size)}",
                modifier = Modifier.padding(top = 6.dp),
                color = c.text3,
                style = ImType.caption,
            )
            if (manifest.notes.isNotEmpty()) {
                // Modifier order matters here: heightIn caps the box at 240dp, clip and background
                // come before verticalScroll so the rounded fill stays put, and the inner padding
                // scrolls along with the notes.
                Column(
                    Modifier.padding(top = 14.dp)
                        .fillMaxWidth()
                        .heightIn(max = 240.dp)
                        .clip(RoundedCornerShape(ImRadius.ctrl))
                        .background(c.fillQuiet, RectangleShape)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                ) {
                    BulletLines(
                        manifest.notes,
                        ImType.caption.copy(lineHeight = 20.sp),
                        c.textBody,
                        c.text3,
                    )
                }
            }
            when (s) {
                is AppUpdater.State.Downloading -> {
                    Spacer(Modifier.height(16.dp))
                    // The inner bar's width is the progress clamped to 0.02..1. Progress 0 still
                    // shows a 2% sliver, 0.37 fills 37%, and any value above 1 stops at full
                    // width.
                    Box(
                        Modifier.fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(c.fillQuiet, RectangleShape),
                    ) {
                        // 进度条至少露出一小截
                        Box(
                            Modifier.fillMaxWidth(s.progress.coerceIn(0.02f, 1f))
                                .fillMaxHeight()
                                .background(c.text, RectangleShape),
                        )
                    }
                    // toInt truncates, so a progress of 0.999 shows 99%. Unlike the bar, this
                    // number is not clamped.
                    Text(
                        "正在下载 ${(s.progress * 100).toInt()}%",
                        modifier = Modifier.padding(top = 8.dp),
                        color = c.text3,
                        style = ImType.meta,
                    )
                }
                is AppUpdater.State.NeedsPermission -> Text(
                    PERMISSION_HINT,
                    modifier = Modifier.padding(top = 14.dp),
                    color = c.text3,
                    textAlign = TextAlign.Center,
                    style = ImType.caption.copy(lineHeight = 20.sp),
                )
                is AppUpdater.State.Failed -> Text(
                    s.message,
                    modifier = Modifier.padding(top = 14.dp),
                    color = c.text,
                    style = ImType.caption.copy(fontWeight = FontWeight(650)),
                )
                else -> {}
            }
        }
        Divider()
        // Failed restarts the whole download, while NeedsPermission and Installing both call
        // retryInstall. A download that is not forced gets no primary button, only the cancel
        // button below.
        when (s) {
            is AppUpdater.State.Prompt -> SheetButton("立即更新", onClick = updater::startDownload)
            is AppUpdater.State.Failed -> SheetButton("重试", onClick = updater::startDownload)
            is AppUpdater.State.Downloading -> if (forced) SheetButton("下载中…", enabled = false) {}
            is AppUpdater.State.NeedsPermission -> SheetButton("去授权", onClick = updater::retryInstall)
            is AppUpdater.State.Installing -> SheetButton("安装", onClick = updater::retryInstall)
        }
        if (!forced) {
            // While downloading, the label becomes 取消下载 and the third argument is false.
            CancelButton(if (downloading) "取消下载" else "取消", sheet, !downloading)
        }
    }
}
