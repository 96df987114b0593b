package im.app

/** Refreshes the caller's active calls, guarded by [safely]. */
internal suspend fun AccountSession.refreshActiveCalls() =
    safely("active calls") { calls.checkActive() }
