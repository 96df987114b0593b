/*
 * Refreshes a group's call state and discards any failure other than cancellation.
 */
package im.app.call

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CallManager.refreshGroupQuietly(cid: Long) {
    runCatching { refreshGroup(cid) }.onFailure { if (it is CancellationException) throw it }
}
