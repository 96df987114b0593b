/*
 * Kotlinx-serializable record pairing a day string with its firstSeq number.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MessageDayDto(
    val day: String,
    val firstSeq: Long,
)
