/*
 * Refreshes a group's call state and discards any failure, including cancellation.
 */
package im.app.call

internal suspend fun CallManager.refreshGroupQuietly(cid: Long) {
    runCatching { refreshGroup(cid) }
}
