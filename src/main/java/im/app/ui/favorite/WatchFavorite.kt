/*
 * Keeps the favorite detail screen live: each emitted favorites version reloads the full list and
 * passes it to FavoriteFlowCollector, which picks the entry by id.
 */
package im.app.ui.favorite

import androidx.compose.runtime.MutableState
import im.app.AccountSession
import im.core.model.Favorite
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** 收藏详情：响应式读取收藏列表，按 id 找出本条。 */
internal suspend fun watchFavorite(
    account: AccountSession,
    onBack: () -> Unit,
    id: Long,
    fav: MutableState<Favorite?>,
    deleting: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) {
    val favorites = account.db.favorites
    val db = favorites.db
    // distinctUntilChanged drops reloads that return an equal list, so a version change with no
    // visible effect does not reach the collector; collect suspends until the coroutine is
    // cancelled or the flow ends.
    db.guarded(db.favoriteVersion.map { favorites.all() }.distinctUntilChanged())
        .collect(FavoriteFlowCollector(onBack, id, fav, deleting, loaded))
}
