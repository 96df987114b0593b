package im.app

/** Refreshes the friend roster, guarded by [safely]. */
private suspend fun AccountSession.refreshFriends() =
    safely("friends refresh") { refreshFriends() }
