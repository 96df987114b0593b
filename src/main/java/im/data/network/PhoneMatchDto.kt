/*
 * Serializable pairing of a phone number string with a numeric user id.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PhoneMatchDto(
    val phone: String,
    val userId: Long,
)
