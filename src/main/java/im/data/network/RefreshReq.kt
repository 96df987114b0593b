/*
 * Serializable refresh request; token and device id are both required, with no defaults.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RefreshReq(
    val refreshToken: String,
    val deviceId: String
)
