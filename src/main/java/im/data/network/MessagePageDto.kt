package im.data.network

import im.core.protocol.ServerMessage
import kotlinx.serialization.Serializable

/** A history page: [items] plus [retainedFromSeq]. */
@Serializable
data class MessagePageDto(
    val items: List<ServerMessage> = emptyList(),
    val retainedFromSeq: Long = 0,
)
