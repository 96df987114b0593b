package im.core.sync

/** A conversation's pull phase, as the engine keeps it in [SyncEngine.states]. */
enum class SyncState { IDLE, PULLING, FAILED }
