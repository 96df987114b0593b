/*
 * Shows a bottom sheet of candidate apps that can open a file, laid out as a four-column grid,
 * with a toggle to remember the choice. rememberOpenWith keeps one OpenWithState per context and
 * composes the sheet only while that state holds a request. Dismissing the sheet clears the
 * request. Picking an app closes the sheet and reports the app id and the toggle. When the toggle
 * is set, the id is saved under "d:" plus the request key in the apps' preferences, and then the
 * view is launched with that component.
 */
package im.app.ui.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.app.media.OpenWithApps
import im.app.media.OpenWithCandidate
import im.app.ui.components.CheckCircle
import im.app.ui.components.Divider
import im.app.ui.components.ImBottomSheet
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors

/** 「用其他应用打开」底部抽屉：一次性选择应用，或勾选「以后都用这个应用」持久关联。 */
@Composable fun OpenWithSheet(request: OpenWithRequest, onDismiss: () -> Unit, onPick: (String, Boolean) -> Unit) {
    val sc = LocalImColors.current
    // Keyed on the request, so every new request starts with the box unchecked instead of
    // inheriting the previous choice.
    var always by remember(request) { mutableStateOf(false) }
    // For example, an 800dp-tall screen caps the grid at 480dp.
    val maxGrid = LocalConfiguration.current.screenHeightDp.dp * 0.6f
    ImBottomSheet(onDismiss) { sheet ->
        Column(
            Modifier.fillMaxWidth().padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("用其他应用打开", color = sc.text, style = ImType.head, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            // 副行：文件名拆成主名 + `.扩展名`；扩展名为空或超过 8 个字符时整串显示。
            val name = request.name
            // "report.pdf" gives ext "pdf". ".bashrc" gives null, because the name must be longer
            // than the extension plus its dot. "a.verylongext" has an 11-character extension, so
            // it also gives null.
            val ext = name.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it.length <= 8 && name.length > it.length + 1 }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the base name has a weight, with fill off, so it shrinks and ellipsizes
                // while the extension after it stays fully visible.
                Text(if (ext != null) name.dropLast(ext.length + 1) else name, color = sc.text3, style = ImType.meta, modifier = Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (ext != null) Text(".$ext", color = sc.text3, style = ImType.meta, maxLines = 1)
            }
        }
        // 候选应用每行 4 个，末行用 Spacer 补齐；高度上限为屏高 60%，超出可滚动。
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = maxGrid)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 8.dp),
        ) {
            // With 10 apps, the rows hold 4, 4 and 2 cells.
            request.apps.orEmpty().chunked(4).forEach { row ->
                Row(Modifier.fillMaxWidth()) {
                    row.forEach { c ->
                        AppCell(c, Modifier.weight(1f)) {
                            sheet.dismiss()
                            // Reads the toggle at click time, so ticking the box before tapping an
                            // app is what makes the choice persist.
                            onPick(c.app.component, always)
                        }
                    }
                    // The 2-cell row gets 2 weighted spacers, so its cells keep a quarter width
                    // instead of stretching.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        Divider()
        // 持久关联勾选：整行可点切换。
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable { always = !always }.padding(horizontal = PAGE_GUTTER),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CheckCircle(always)
            Spacer(Modifier.width(10.dp))
            // `mime:` 开头的键不是扩展名，文案改为「这类文件」。
            val rememberText = if (request.key?.startsWith("mime:") == true) "以后都用这个应用打开这类文件"
            else "以后都用这个应用打开 .${request.key} 文件"
            Text(rememberText, color = sc.text, style = ImType.body)
        }
        // An 8dp sunk band separates the cancel button from the options above it.
        Box(Modifier.fillMaxWidth().height(8.dp).background(sc.surfaceSunk))
        // Cancel only dismisses the sheet and never calls onPick, so nothing is saved or launched.
        Box(Modifier.fillMaxWidth().heightIn(min = 54.dp).clickable { sheet.dismiss() }, contentAlignment = Alignment.Center) {
            Text("取消", color = sc.text, style = ImType.panel.copy(fontSize = 16.sp))
        }
    }
}

/** 应用图标边长。 */
val ICON = 48.dp

/** 单个候选应用：图标 + 最多两行名称；没有图标时画占位圆角块。 */
@Composable fun AppCell(c: OpenWithCandidate, modifier: Modifier, onClick: () -> Unit) {
    val sc = LocalImColors.current
    Column(
        modifier.heightIn(min = 92.dp).padding(2.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
            .padding(start = 2.dp, top = 12.dp, end = 2.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Converts the icon once per candidate rather than on every recomposition.
        val bmp = remember(c) { c.icon?.asImageBitmap() }
        if (bmp != null) {
            Image(bmp, null, modifier = Modifier.size(ICON))
        } else {
            Box(Modifier.size(ICON).clip(RoundedCornerShape(10.dp)).background(sc.fillMute))
        }
        Spacer(Modifier.height(6.dp))
        Text(c.app.label, color = sc.text2, style = ImType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
    }
}

/** 记住「用其他应用打开」的状态；有待处理的请求时弹出选择抽屉。 */
@Composable internal fun rememberOpenWith(): OpenWithState {
    val context = LocalContext.current
    // The icon side length is converted to whole pixels for this screen's density and handed to
    // OpenWithState.
    val iconPx = with(LocalDensity.current) { ICON.roundToPx() }
    // Keyed on the context, so the state and its OpenWithApps survive recomposition and are
    // rebuilt only when the context changes.
    val state = remember(context) { OpenWithState(context, OpenWithApps(context), iconPx) }
    state.request?.let { req ->
        OpenWithSheet(
            request = req,
            onDismiss = { state.request = null },
            onPick = { component, remember ->
                // 勾选「以后都用」时按请求键保存所选应用。
                if (remember) state.apps.prefs.edit().putString("d:" + req.key, component).apply()
                state.launch(req.view, component)
            },
        )
    }
    // Callers keep this state; giving it a non-null request is what brings the sheet up.
    return state
}
