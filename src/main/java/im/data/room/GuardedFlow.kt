/*
 * Ends a flow with a logged warning, not an error, when the local database is corrupt.
 */
package im.data.room

import im.core.model.ImLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * Stops the flow with a warning when it fails because the local db is corrupt; any other
 * failure is rethrown.
 */
internal fun <T> Flow<T>.guarded(): Flow<T> = catch { e ->
    if (!LocalDbCipher.isCorruption(e)) throw e
    // Returning from catch completes the flow normally.
    ImLog.sink.log('W', "LocalDb", "observe on a corrupt local db stopped", e)
}
