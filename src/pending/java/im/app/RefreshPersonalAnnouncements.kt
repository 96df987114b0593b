package im.app

/** Refreshes this account's personal announcements, guarded by [safely]. */
private suspend fun AccountSession.refreshPersonalAnnouncements() =
    safely("announcements refresh (personal)") { refreshPersonalAnnouncements() }
