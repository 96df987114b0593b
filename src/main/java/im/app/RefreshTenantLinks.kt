package im.app

/** Refreshes the tenant links, guarded by [safely]. */
internal suspend fun AccountSession.refreshTenantLinks() =
    safely("tenant links refresh") { friends.refreshTenantLinks() }
