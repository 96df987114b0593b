/*
 * Wraps the launcher in coroutineScope so the caller suspends until all four loads finish.
 */
package im.app.ui.me

import androidx.compose.runtime.MutableState
import im.app.media.StorageSpace
import kotlinx.coroutines.coroutineScope

/** 并行计算各项占用并填进 state，全部完成后返回。 */
internal suspend fun loadStorageSizes(
    space: StorageSpace,
    cache: MutableState<Long?>,
    records: MutableState<Long?>,
    subApps: MutableState<Long?>,
    chat: MutableState<Long?>,
) = coroutineScope {
    // If any load throws, coroutineScope cancels the remaining loads and rethrows to the caller.
    launchStorageSizes(space, cache, records, subApps, chat)
}
