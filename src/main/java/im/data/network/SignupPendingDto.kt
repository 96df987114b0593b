/*
 * Pending-signup payload; any missing field decodes to empty, zero or false.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SignupPendingDto(
    val ticket: String = "",
    val expiresIn: Int = 0,
    val signupOpen: Boolean = false,
)
