/*
 * Loads more meeting history by calling loadHistory with false rather than true.
 */
package im.app.meeting

import im.core.sync.GroupManager

internal suspend fun GroupManager.loadMoreHistory() {
    loadHistory(false)
}
