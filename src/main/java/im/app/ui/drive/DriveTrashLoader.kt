/*
 * Loads the trash entries of one space, then sets manager to true only when that space appears in
 * the spaces list with role 5. A space missing from the list yields false.
 */
package im.app.ui.drive

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.protocol.DriveNode
import java.util.concurrent.CancellationException

/**
 * 「回收站」加载：列出空间 [spaceId] 的回收站条目，并判断当前用户是否为该空间的管理者（role == 5）。
 */
internal class DriveTrashLoader(private val account: AccountSession, private val spaceId: Long, private val items: MutableState<List<DriveNode>?>, private val manager: MutableState<Boolean>) {
    suspend fun load() {
        try {
            items.value = account.drive.api.trash(spaceId).items
            val rs = account.drive.api.spaces()
            manager.value = rs.getAll().firstOrNull { it.spaceId == spaceId }?.let { it.role == 5 } == true
        } catch (e: CancellationException) {
            throw e
        } catch (e2: Exception) {
            driveFail(e2, "trash")
            // Keeps any previously loaded items, such as trash results fetched before the spaces
            // call failed, and falls back to an empty list only when there are none.
            items.value = items.value ?: emptyList()
        }
    }
}
