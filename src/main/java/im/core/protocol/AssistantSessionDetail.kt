/*
 * Serializable pairing of one assistant session with its turns; turns default to an empty list
 * when absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantSessionDetail(
    val session: AssistantSession,
    val turns: List<AssistantTurn> = emptyList(),
)
