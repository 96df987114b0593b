/*
 * Serializable pair of account id and phone; both have defaults, so decoding tolerates either one
 * missing.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountRefDto(
    val accountId: Long = 0,
    val phone: String = "",
)
