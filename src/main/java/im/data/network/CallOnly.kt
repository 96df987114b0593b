package im.data.network

import im.core.protocol.ServerCall
import kotlinx.serialization.Serializable

/** Envelope for responses that carry just a call row. */
@Serializable
internal data class CallOnly(val call: ServerCall)
