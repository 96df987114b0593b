/*
 * Forwards to the repository's watchRunning and returns its result unchanged.
 */
package im.app.assistant

import im.app.BlockRepository

class WatchRunningStep(private val repository: BlockRepository) {
    suspend fun run() = repository.watchRunning()
}
