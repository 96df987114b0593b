/*
 * Renders the bottom commit bar of a folder picker as a full-width primary button. Its label
 * follows mode: move and copy have their own labels, and any other value falls back to the save
 * label. Clicking it hands the current level, account, selection and done callback to
 * drivePickCommit.
 */
package im.app.ui.drive

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PrimaryButton

/**
 * 「选择目标文件夹」底部的提交栏：按 [mode] 显示“移动/复制/保存到此处”，
 * 只有进入了某个文件夹（[level] 非空）且本层权限 [role] ≥ 3 时才可点。
 */
@Composable
internal fun DrivePickFolderContent(
    mode: String,
    account: AccountSession,
    ids: ArrayList<Long>,
    url: String,
    name: String,
    level: Level?,
    role: Int,
    reload: () -> Unit,
    done: () -> Unit,
) {
    val actLabel =
        when (mode) {
            "move" -> "移动到此处"
            "copy" -> "复制到此处"
            else -> "保存到此处"
        }
    // The bar is clickable only inside a folder whose role is at least 3. For example, role 2 or
    // the root level (level null) keeps it disabled.
    val enabled = level != null && role >= 3

    Box(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 8.dp)) {
        // Keyed on every captured value, so a changed level or selection produces a new lambda
        // instead of committing with stale arguments.
        val onCommit =
            remember(level, account, mode, ids, url, name, done) {
                { drivePickCommit(level, account, mode, ids, url, name, done) }
            }
        PrimaryButton(
            actLabel,
            onCommit,
            Modifier.fillMaxWidth(),
            46.dp,
            enabled,
        )
    }
}
