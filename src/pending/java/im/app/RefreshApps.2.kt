package im.app

/** Refreshes the app catalog, guarded by [safely]. */
private suspend fun AccountSession.refreshApps() =
    safely("apps refresh") { refreshApps() }
