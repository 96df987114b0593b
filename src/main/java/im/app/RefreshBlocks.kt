package im.app

/** Refreshes the block list, guarded by [safely]. */
internal suspend fun AccountSession.refreshBlocks() =
    safely("blocks refresh") { blocks.refresh() }
