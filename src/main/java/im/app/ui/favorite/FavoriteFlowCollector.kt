/*
 * Receives each new favorites list and keeps the detail screen's state in step with the one entry
 * whose favoriteId matches id, using deleting to tell a local delete from an outside one.
 */
package im.app.ui.favorite

import androidx.compose.runtime.MutableState
import im.app.ui.components.Toasts
import im.core.model.Favorite
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收藏详情流收集。
 *
 * 找到本条则更新；本条消失且不是自己正在删除时，提示 + 返回。
 */
internal class FavoriteFlowCollector(
    private val onBack: () -> Unit,
    private val id: Long,
    private val fav: MutableState<Favorite?>,
    private val deleting: MutableState<Boolean>,
    private val loaded: MutableState<Boolean>,
) : FlowCollector<List<Favorite>> {
    override suspend fun emit(value: List<Favorite>) {
        val next = value.firstOrNull { it.favoriteId == id }
        when {
            // A missing entry counts only if one was shown before; on a first load with no match,
            // fav stays null.
            next == null && fav.value != null && deleting.value ->
            // 自己正在删除：不提示，也不返回。
            {}
            next == null && fav.value != null -> {
                Toasts.show("这条收藏已被删除")
                onBack()
            }
            // Any match replaces the shown value, so edits that come from a reload show up at
            // once.
            next != null -> fav.value = next
        }
        // Set on every emission, even when nothing matched, so it marks that at least one list has
        // arrived.
        loaded.value = true
    }
}
