/*
 * How a queued message ended, as far as a caller waiting on it can tell: sent with its sequence,
 * still queued when the wait ended (accepted for sending), or failed with the error code.
 */
package im.core.sync

sealed interface SendOutcome {
    data class Sent(val msgSeq: Long) : SendOutcome
    data object Accepted : SendOutcome
    data class Failed(val code: Int) : SendOutcome
}
