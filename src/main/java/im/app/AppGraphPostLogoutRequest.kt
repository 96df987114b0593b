/*
 * Sends an authenticated POST to the logout endpoint using the old session's access token and
 * turns the outcome into a Result.
 */
package im.app

import im.core.model.ImLog
import im.data.network.StoredSession
import java.util.concurrent.CancellationException

/**
 * Asks the server to revoke the old account's session. A failed call is logged (unless it was a
 * cancellation) and returned as a failed [Result] instead of being thrown.
 */
internal suspend fun AppGraph.postLogoutRequest(old: StoredSession): Result<Unit> {
    val result = runCatching {
        authApi.http.call(
            "POST",
            "/auth/logout",
            null,
            true,
            bearerOverride = old.accessToken,
        )
        // The call's return value is discarded, because only success or failure matters.
        Unit
    }
    result.onFailure { if (it !is CancellationException) ImLog.w("AppGraph", "logout request failed", it) }
    return result
}
