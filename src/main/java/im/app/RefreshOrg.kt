package im.app

/** Refreshes the org data, guarded by [safely]. */
internal suspend fun AccountSession.refreshOrg() =
    safely("org refresh") { org.revalidate() }
