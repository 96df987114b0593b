package im.data.network

import im.core.model.ApiException

/**
 * Signals that the current session is no longer valid.
 */
data class SessionInvalid(
    val code: Int,
    val userId: Long,
    val error: ApiException,
)
