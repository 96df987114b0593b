/*
 * Defers saveUnconfirmed into a block that runs later inside a coroutine scope.
 */
package im.core.sync

import kotlinx.coroutines.CoroutineScope

internal fun SyncEngine.flushReadBlock(): suspend CoroutineScope.() -> Unit = {
    saveUnconfirmed()
}
