package im.app

/** Refreshes the tenant links, guarded by [safely]. */
private suspend fun AccountSession.refreshTenantLinks() =
    safely("tenant links refresh") { refreshTenantLinks() }
