/*
 * Serializable message with one Long turnId, required because it has no default.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantTurnStarted(val turnId: Long)
