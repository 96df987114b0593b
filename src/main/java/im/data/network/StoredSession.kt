/*
 * Holds a user's access and refresh tokens, each with its own expiry.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoredSession(
    val userId: Long,
    val accessToken: String,
    val accessExpiresAt: Long,
    val refreshToken: String,
    val refreshExpiresAt: Long
)
