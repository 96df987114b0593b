/*
 * Serializable read acknowledgement; cid and readSeq have no defaults, so decoding needs both
 * keys.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ReadAckReq(val cid: Long, val readSeq: Long)
