/*
 * The outcomes of loading older messages: none left, a failure with its exception, or the number
 * loaded.
 */
package im.core.sync

/** Outcome of [SyncEngine.loadOlder]. */
sealed interface LoadOlderResult {
    data object NoMore : LoadOlderResult

    data class Failed(val error: Exception) : LoadOlderResult

    data class Loaded(val count: Int) : LoadOlderResult
}
