/*
 * The possible outcomes of checking an inline notification reply; only Send carries text.
 */
package im.core.presentation

/**
 * 通知内回复文本的决策。
 */
object NotifyReply {
    sealed interface Decision {
        data class Send(val text: String) : Decision
        data object Empty : Decision
        data object TooLong : Decision
        data object OtherIdentity : Decision
    }
}
