/*
 * Serializable envelope for a protocol message: a command and sequence number, optional status
 * code and message, and an undecoded JSON payload.
 */
package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Packet(
    val ver: Int = 1,
    val cmd: String,
    val seq: Long = 0L,
    val code: Int? = null,
    val msg: String? = null,
    val data: JsonElement? = null,
) {
    /** Builds a packet with ver 1 and no code or msg. */
    constructor(cmd: String, seq: Long, data: JsonElement?) : this(1, cmd, seq, null, null, data)
}
