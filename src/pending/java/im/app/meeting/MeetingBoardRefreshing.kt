/*
 * Keeps the active meeting list in step with the group manager's refresh signals.
 */
package im.app.meeting

import im.core.sync.GroupManager

// Every signal received on the refreshing channel triggers a refresh of the active meetings.
internal suspend fun GroupManager.watchRefreshing() {
    for (signal in refreshing) {
        refreshActive()
    }
}
