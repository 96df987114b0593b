/*
 * Serializable page of assistant sessions plus a cursor string, with both fields falling back to
 * defaults when missing.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantSessionPage(
    val items: List<AssistantSession> = emptyList(),
    val nextCursor: String = "",
)
