package im.core.sync

/** Settings of [SyncEngine]; the engine runs on its built-in values. */
class SyncConfig
