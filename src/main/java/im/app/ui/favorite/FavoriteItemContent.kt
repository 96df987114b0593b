/*
 * Renders the favorites list row at a given index. It reads the current app list and user names
 * from shared state, and wires taps to open the detail view or to set the favorite whose menu is
 * shown.
 */
package im.app.ui.favorite

import im.core.model.WorkbenchApp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.core.model.Favorite
import im.core.model.User
import kotlin.collections.last

private class FavoriteItemContent(
    private val items: List<Favorite>,
    private val now: Long,
    private val shown: List<Favorite>,
    private val openDetail: (Favorite) -> Unit,
    private val apps: MutableState<List<WorkbenchApp>>,
    private val users: MutableState<Map<Long, User>>,
    private val menu: MutableState<Favorite?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be valid for items; the LazyItemScope is not used.
        val f = items[index]

        FavoriteRow(
            favorite = f,
            now = now,
            last = f === shown.last(),
            apps = apps.value,
            // 优先用内存中的用户现名，否则用快照名
            name = users.value[f.senderId]?.name ?: f.senderName,
            onOpen = { openDetail(f) },
            onMenu = { menu.value = f },
        )
    }
}
