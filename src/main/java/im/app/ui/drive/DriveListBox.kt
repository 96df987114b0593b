/*
 * Renders a drive node list for either the shared or the recent view, showing a placeholder when
 * empty and otherwise one lazily composed row per node. Row metadata comes from DriveUi.rowMeta,
 * with user names resolved through names. Long-press hands the node to menu, and click goes
 * through openNode. Paging is driven by the shared cursor, items, failed and refreshing state
 * holders, which the trailing loader item passes to load.
 */
package im.app.ui.drive

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jk.im.R

import im.app.AccountSession
import im.app.ui.components.EmptyState
import im.core.presentation.DriveUi
import im.core.protocol.DriveNode

// 云盘列表主体：空态 / LazyColumn；滚到底用 cursor 异步拉下一页。
@Composable
internal fun BoxScope.DriveListBox(
    list: List<DriveNode>,
    shared: Boolean,
    names: (Long) -> String,
    now: Long,
    nav: DriveNav,
    openPreview: (DriveNode) -> Unit,
    account: AccountSession,
    menu: DriveItemMenu,
    cursor: MutableState<String>,
    items: MutableState<List<DriveNode>?>,
    failed: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
) {
    when {
        // An empty list composes no LazyColumn and so no trailing loader item, which means no
        // further page is requested from here.
        list.isEmpty() -> EmptyState(
            icon = if (shared) R.drawable.ic_groups else R.drawable.ic_schedule,
            title = if (shared) "还没有人分享文件给你" else "最近 7 天打开、上传过的文件会显示在这里"
        )
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            content = {
                items(list.size, key = { list[it].nodeId }) { i ->
                    val it = list[i]
                    // Keys on nodeId keep row identity stable when pages are appended. The grantor
                    // name is resolved only in shared mode and is an empty string otherwise.
                    DriveNodeRow(
                        node = it,
                        meta = DriveUi.rowMeta(
                            it.isFolder,
                            it.size,
                            it.updatedAt,
                            names(it.updatedBy),
                            now,
                            if (shared) names(it.grantedBy) else ""
                        ),
                        onLongClick = remember(it) { { menu.target = it } },
                        onClick = remember(it, nav, openPreview) {
                            { openNode(it, nav, openPreview) }
                        })
                }
                if (cursor.value.isNotEmpty()) item {
                    // The effect runs when the trailing item is composed, which happens as it
                    // scrolls into view, and reruns only for a new cursor value. For example, if
                    // loading page "a" sets the cursor to "b", the effect fires again. If the
                    // cursor becomes empty, the item disappears and paging stops.
                    LaunchedEffect(cursor.value) {
                        // The same state holders are passed in so load can write the page and its
                        // flags back into them.
                        loadDriveList(
                            shared,
                            account,
                            cursor,
                            items,
                            failed,
                            refreshing,
                            true
                        )
                    }
                }
            }
        )
    }
}
