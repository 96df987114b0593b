/*
 * Fills a produce-state value with the search index for a favorites list and builds the index off
 * the main thread.
 */
package im.app.ui.favorite

import androidx.compose.runtime.ProduceStateScope
import im.core.presentation.FavoriteIndex
import im.core.model.Favorite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** all 为 null 时置空，否则在 Default 调度器上构建搜索索引。 */
internal suspend fun ProduceStateScope<List<FavoriteIndex>?>.loadFavoriteIndex(all: List<Favorite>?) {
    // A null list clears the value and returns before any work starts.
    val list = all ?: run { value = null; return }
    // Only the build runs on Default; the result is assigned back in the caller's context.
    value = withContext(Dispatchers.Default) { buildFavoriteIndex(list) }
}
