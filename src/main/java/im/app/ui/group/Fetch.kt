/*
 * Models a one-shot load as three exclusive states matched exhaustively.
 */
package im.app.ui.group

// State of a one-shot fetch: still loading, finished with a value, or failed with a code.
internal sealed interface Fetch {
    data object Loading : Fetch

    data class Done(val value: Any?) : Fetch

    data class Failed(val code: Int) : Fetch
}
