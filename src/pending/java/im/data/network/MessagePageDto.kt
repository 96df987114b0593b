package im.data.network

import kotlinx.serialization.Serializable

/** A history page: [items] plus [retainedFromSeq]. */
@Serializable
data class MessagePageDto(
    val items: List<MessageDto> = emptyList(),
    val retainedFromSeq: Long = 0,
)
