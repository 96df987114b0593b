/*
 * Chat input state: enabled, disabled with a text, or needing a friend action.
 */
package im.core.presentation

sealed interface ChatInput {
    data object Enabled : ChatInput
    data class Disabled(val text: String) : ChatInput
    data class NotFriend(val action: AddFriendAction) : ChatInput
}
