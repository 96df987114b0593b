/*
 * Runs migration work alongside a watchdog coroutine that fails the migration with a BROKEN error
 * if the app stays in the background too long.
 */
package im.app.migrate

import im.app.ImApplication
import im.core.sync.migrate.MigrateException
import im.core.sync.migrate.MigrateFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal suspend fun MigrateController.withWatchdog(
    scope: CoroutineScope,
    work: suspend CoroutineScope.() -> Unit
) {
    val watchdog = scope.launch {
        // Fail the migration once the app has stayed in the background for 30 seconds.
        (context.applicationContext as? ImApplication)?.foreground?.collectLatest { inForeground ->
            if (!inForeground) {
                // collectLatest cancels this delay when the foreground value changes, so the 30
                // seconds restart on each entry to the background.
                delay(30_000)
                throw MigrateException(
                    MigrateFailure.BROKEN,
                    "in background too long",
                    null
                )
            }
        }
    }
    work(scope)
    // The watchdog is cancelled only when work returns without throwing.
    watchdog.cancel()
}
