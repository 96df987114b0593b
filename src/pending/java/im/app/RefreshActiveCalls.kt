package im.app

/** Refreshes the caller's active calls, guarded by [safely]. */
private suspend fun AccountSession.refreshActiveCalls() =
    safely("active calls") { refreshActiveCalls() }
