/*
 * The outcome of revoking a message: the revoke message, or a failure code.
 */
package im.core.sync

import im.core.model.Message

/** Outcome of a revoke. */
sealed interface RevokeResult {
    data class Success(val revokeMessage: Message) : RevokeResult

    data class Failed(val code: Int) : RevokeResult
}
