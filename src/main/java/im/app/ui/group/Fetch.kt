/*
 * Models a one-shot load as three exclusive states matched exhaustively.
 */
package im.app.ui.group

// State of a one-shot fetch: still loading, finished with a value, or failed with a code.
internal sealed interface Fetch<out T> {
    data object Loading : Fetch<Nothing>

    data class Done<T>(val value: T) : Fetch<T>

    data class Failed(val code: Int) : Fetch<Nothing>
}
