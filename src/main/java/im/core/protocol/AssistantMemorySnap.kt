/*
 * Holds one serializable memory entry; every field has a default, so entries with absent keys
 * still decode.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantMemorySnap(
    val kind: String = "",
    val kindName: String = "",
    val title: String = "",
    val text: String = "",
    val pinned: Boolean = false,
)
