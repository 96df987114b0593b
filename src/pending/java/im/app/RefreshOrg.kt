package im.app

/** Refreshes the org data, guarded by [safely]. */
private suspend fun AccountSession.refreshOrg() =
    safely("org refresh") { refreshOrg() }
