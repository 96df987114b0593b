/*
 * Serializable tool entry; absent fields decode to an empty title and kind "write".
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantAppTool(
    val title: String = "",
    val kind: String = "write",
)
