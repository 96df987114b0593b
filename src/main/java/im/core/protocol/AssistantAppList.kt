/*
 * Wraps a list of AssistantApp entries; a missing items property decodes as empty.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantAppList(
    val items: List<AssistantApp> = emptyList()
)
