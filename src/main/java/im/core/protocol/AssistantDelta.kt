package im.core.protocol

import kotlinx.serialization.Serializable

/** A streamed text delta. */
@Serializable
data class AssistantDelta(val text: String = "")
