/*
 * Cancels a migration by sending a "cancel" goodbye on any open channel, then cancelling its job.
 */
package im.app.migrate

import im.core.sync.migrate.MigrateChannel
import kotlinx.coroutines.Job

internal suspend fun cancelMigration(
    channel: MigrateChannel?,
    j: Job?
) {
    // Tell the other side first, then stop the running migration job.
    if (channel != null) channel.bye("cancel", null)
    j?.cancel()
}
