/*
 * Result of getting a token: a usable AccessToken, a retryable failure, or a stop with a reason.
 */
package im.core.network

    internal sealed interface TokenResult {
        data class Ok(val token: AccessToken) : TokenResult
        data object Retry : TokenResult
        data class Stop(val reason: StopReason) : TokenResult
    }
