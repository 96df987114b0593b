/*
 * Fills a drive folder's pull-to-refresh box by branching on whether the folder state's item list
 * is empty. It shows either the empty placeholder or a full-size lazy column. Nearly every
 * parameter is only passed through to driveFolderRows, so this function keeps no state of its own
 * and recomposes from the state objects it is given.
 */
package im.app.ui.drive

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.EmptyState
import im.core.protocol.DriveNode

// 下拉刷新框内容：文件夹为空时显示空状态（可上传时带上传入口），否则显示条目列表。
@Composable
internal fun BoxScope.DriveFolderBoxContent(
    state: FolderState,
    canUpload: Boolean,
    picker: ManagedActivityResultLauncher<Array<String>, *>,
    names: (Long) -> String,
    now: Long,
    selection: Set<Long>?,
    nav: DriveNav,
    openPreview: (DriveNode) -> Unit,
    account: AccountSession,
    nodeId: Long,
    onBack: () -> Unit,
    menu: DriveItemMenu,
    selectedState: MutableState<Set<Long>?>,
    sortState: MutableState<DriveSort>,
    refreshingState: MutableState<Boolean>
) {
    if (state.items.isEmpty()) {
        EmptyState(
            R.drawable.ic_folder_open,
            "文件夹是空的",
            actionLabel = if (canUpload) "上传文件" else null,
            onAction = { picker.launch(arrayOf("*/*")) }
        )
    } else {
        LazyColumn(Modifier.fillMaxSize()) {
            // The argument order differs from this function's parameter order, because account and
            // nodeId come after selectedState. Check it against driveFolderRows when changing
            // either one.
            driveFolderRows(
                state, names, now, selection, nav, openPreview, menu, selectedState,
                account, nodeId, onBack, sortState, refreshingState
            )
        }
    }
}
