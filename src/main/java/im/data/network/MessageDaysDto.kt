/*
 * Serializable list of day entries plus earliestDay; absent fields decode as empty.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MessageDaysDto(
    val items: List<MessageDayDto> = emptyList(),
    val earliestDay: String = "",
)
