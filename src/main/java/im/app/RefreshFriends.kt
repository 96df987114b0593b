package im.app

/** Refreshes the friend roster, guarded by [safely]. */
internal suspend fun AccountSession.refreshFriends() =
    safely("friends refresh") { friends.refreshAll() }
