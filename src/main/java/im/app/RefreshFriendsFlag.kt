/*
 * Restores the friends-synced flag from the local store, running inside safely.
 */
package im.app

internal suspend fun AccountSession.refreshFriendsFlag() {
    safely(
        msg = "friends flag",
        block = { friends.loadSyncedFlag() }
    )
}
