/*
 * Clears either the cache or the sub-app data, then drops the matching cached figure and bumps a
 * counter.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.media.StorageSpace
import im.app.ui.components.Toasts
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// The clearing itself runs NonCancellable so leaving the screen doesn't interrupt it
suspend fun <C, S> clearStorageRun(what: String, space: StorageSpace, busy: MutableState<Boolean>, cache: MutableState<C?>, subApps: MutableState<S?>, round: MutableState<Int>) {
    // Any label other than 清理缓存 clears the sub-app data.
    try { withContext(NonCancellable) { if (what == "清理缓存") space.clearCache() else space.clearSubApps() } ; Toasts.show("已清理") }
    finally { busy.value = false }
    // Reached only on success; a throw skips this reset and the round bump.
    if (what == "清理缓存") cache.value = null else subApps.value = null
    round.value++
}
