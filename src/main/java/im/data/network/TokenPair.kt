/*
 * Serializable holder for an access token and a refresh token, each paired with its own expiry
 * value.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TokenPair(
    val accessToken: String,
    val expiresIn: Long,
    val refreshToken: String,
    val refreshExpiresIn: Long,
)
