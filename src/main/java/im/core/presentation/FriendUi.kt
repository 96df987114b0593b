/*
 * A request shows either a text label or an action.
 */
package im.core.presentation

object FriendUi {
    sealed interface RequestState {
        data class Label(val text: String) : RequestState
        data object Action : RequestState
    }
}
