/*
 * Coroutine body that jumps the given list back to its first item at zero offset.
 */
package im.app.ui.media

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

private class FilePickScrollReset(
    private val state: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.scrollToItem(0, 0)
    }

}
