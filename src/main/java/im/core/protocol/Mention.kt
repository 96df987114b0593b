package im.core.protocol

import kotlinx.serialization.Serializable

/** A user mention, given by the mentioned user and the span it covers. */
@Serializable
data class Mention(val userId: Long, val offset: Int, val length: Int)
