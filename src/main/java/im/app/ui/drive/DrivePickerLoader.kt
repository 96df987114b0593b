/*
 * Loads one level of a drive node picker into shared Compose state. load() first sets items to
 * null. At the root level it then fills items with space roots plus folders shared with the user.
 * At any other level it fills items with the folder's children and publishes that folder's role.
 * Failures other than cancellation are reported and leave an empty list.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import im.app.AccountSession
import im.core.presentation.DriveUi
import im.core.protocol.DriveNode
import java.util.concurrent.CancellationException

/**
 * 云盘节点选择器的列表加载：根层列出各空间根目录 + 共享给我的文件夹；
 * 其余层列出该文件夹的子节点。[files] 为假时只列文件夹。
 */
internal class DrivePickerLoader(private val level: Level?, private val account: AccountSession, private val files: Boolean, private val items: MutableState<List<DriveNode>?>, private val role: MutableIntState) {
    suspend fun load() {
        // Null marks the loading state until a result or the empty fallback is written.
        items.value = null
        try {
            val drive = account.drive
            val level = level
            if (level == null) {
                val resp = drive.api.spaces()
                val items = this.items
                // 根层可选条目所需的最低权限
                val minRole = if (files) 2 else 3
                val role = this.role
                val roots = DriveUi.pickRoots(resp, minRole)
                val list = ArrayList<DriveNode>(roots.size)
                for (space in roots) {
                    // Each space root is turned into a node from its role, root id, space id and
                    // name, so it lists like an ordinary folder.
                    list.add(DriveNode(space.role, space.rootId, space.spaceId, space.name))
                }
                // Shared items are appended after the roots and kept only if they are folders that
                // meet the same minimum role.
                items.value = list + drive.api.shared("").items.filter { it.isFolder && it.role >= minRole }
                // Root level reports role 0, so any check for role at least 3 fails here.
                role.intValue = 0
            } else {
                val page = drive.api.children(level.nodeId)
                val items = this.items
                val r1 = page.role
                role.intValue = r1
                var list1 = page.items.filter { item: DriveNode -> files || item.isFolder }
                // Files survive only with role 2 or higher, while folders are always kept so they
                // can still be opened.
                list1 = list1.filter { f -> f.isFolder || f.role >= 2 }
                items.value = list1
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failure.
            throw e
        } catch (e2: Exception) {
            driveFail(e2, "picker")
            items.value = emptyList()
        }
    }
}
