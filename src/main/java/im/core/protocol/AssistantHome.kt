/*
 * Serializable protocol frame with defaults on every field, so decoding input that omits fields
 * yields empty suggestions, false and zero counts and ids.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantHome(
    val suggestions: List<String> = emptyList(),
    val suggestionsPending: Boolean = false,
    val runningTurnId: Long = 0L,
    val runningSessionId: Long = 0L,
    val memoryUnseen: Int = 0,
)
