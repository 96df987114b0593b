package im.core.sync

// No-op callback of the expiry loop.
internal val expiryLoopUnit: suspend () -> Unit = {}

// Check of the expiry loop; always answers false.
internal val expiryLoopFlag: suspend () -> Boolean = { false }
