/*
 * Keeps the active meeting list in step with the board's refresh requests.
 */
package im.app.meeting


// Every signal received on the refreshing channel triggers a refresh of the active meetings.
internal suspend fun MeetingBoard.watchRefreshing() {
    for (signal in refreshRequests) {
        refreshActive()
    }
}
