/*
 * Reloads meeting history by calling loadHistory with true rather than false.
 */
package im.app.meeting

import im.core.sync.GroupManager

internal suspend fun GroupManager.refreshHistory() {
    loadHistory(true)
}
