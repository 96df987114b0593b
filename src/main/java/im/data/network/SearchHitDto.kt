/*
 * Search hit made of cid, count and one ServerMessage; decoding fails if any of the three fields
 * is missing.
 */
package im.data.network

import im.core.protocol.ServerMessage
import kotlinx.serialization.Serializable

@Serializable
data class SearchHitDto(
    val cid: Long,
    val count: Int,
    val message: ServerMessage,
)
