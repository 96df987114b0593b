package im.app.migrate

/** State of a migration. */
sealed interface State
