/*
 * Starts one child coroutine per storage figure in the receiver scope and returns at once without
 * waiting.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.media.StorageSpace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchStorageSizes(
    space: StorageSpace,
    cache: MutableState<Long?>,
    records: MutableState<Long?>,
    subApps: MutableState<Long?>,
    chat: MutableState<Long?>,
) {
    // Each figure fills its own state separately, so a slow measurement does not hold back the
    // others.
    launch { loadCacheBytes(space, cache) }
    launch { loadRecordBytes(space, records) }
    launch { loadSubAppBytes(space, subApps) }
    launch { loadChatFileTotal(space, chat) }
}
