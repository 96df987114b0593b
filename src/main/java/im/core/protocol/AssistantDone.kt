package im.core.protocol

import kotlinx.serialization.Serializable

/** Terminal frame of a turn: [state], the turn [credits] and an optional [note]. */
@Serializable
data class AssistantDone(val state: String = "", val credits: Double = 0.0, val note: String = "")
