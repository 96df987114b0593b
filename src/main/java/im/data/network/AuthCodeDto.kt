/*
 * Decodes an auth code, using 300 for expiresIn and 0 for tenantId when absent.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthCodeDto(
    val code: String,
    val expiresIn: Int = 300,
    val tenantId: Long = 0L,
)
