/*
 * Serializable acknowledgement pairing a cid with a msgSeq; both fields are required.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MsgAck(val cid: Long, val msgSeq: Long)
