package im.core.sync

// No-op step of the expiry loop; takes Unit and does nothing.
internal val expiryLoopStep: suspend (Unit) -> Unit = {}
