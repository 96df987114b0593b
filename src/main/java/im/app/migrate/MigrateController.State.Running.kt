package im.app.migrate

import im.core.sync.migrate.MigrateProgress

/** Either side, mid-migration: the transfer's current progress. */
data class Running(val progress: MigrateProgress) : State
