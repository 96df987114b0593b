/*
 * Measures the cache size and stores the byte count in Compose state.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.media.StorageSpace

internal suspend fun loadCacheBytes(space: StorageSpace, cache: MutableState<Long?>) {
    cache.value = space.cacheBytes()
}
