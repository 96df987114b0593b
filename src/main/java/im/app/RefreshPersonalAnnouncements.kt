package im.app

/** Refreshes this account's personal announcements, guarded by [safely]. */
internal suspend fun AccountSession.refreshPersonalAnnouncements() =
    safely("announcements refresh (personal)") { announcements.refresh() }
