/*
 * Forwards to the repository's watchRunning and returns its result unchanged.
 */
package im.app.assistant

class WatchRunningStep(private val repository: AssistantGate) {
    suspend fun run() = repository.watchRunning()
}
