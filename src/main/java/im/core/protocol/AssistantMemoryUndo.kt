/*
 * Serializable pair of a memory change and an optional memory that defaults to null.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantMemoryUndo(
    val change: AssistantMemoryChange,
    val memory: AssistantMemory? = null,
)
