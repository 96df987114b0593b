package im.core.protocol

import kotlinx.serialization.Serializable

/** Pong payload carrying a timestamp. */
@Serializable
data class PongData(val ts: Long = 0L)
