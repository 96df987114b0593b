package im.app

/** Refreshes the block list, guarded by [safely]. */
private suspend fun AccountSession.refreshBlocks() =
    safely("blocks refresh") { refreshBlocks() }
