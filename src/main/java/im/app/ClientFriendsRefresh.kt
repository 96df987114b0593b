/*
 * Refreshes the session's friend list after the client reports 3010, through safely with a label.
 */
package im.app

/**
 * Friend-list refresh after a `3010` from the client, run through [AccountSession.safely].
 */
internal suspend fun refreshFriendsAfterClient(session: AccountSession) {
    session.safely("friends refresh after 3010") { session.friends.refresh() }
}
