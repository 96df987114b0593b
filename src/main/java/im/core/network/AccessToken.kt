/*
 * Pairs a token string with its stored expiry value.
 */
package im.core.network

data class AccessToken(
    val token: String,
    val expiresAt: Long,
)
