/*
 * Serializable file record whose fields all have defaults, so partial payloads still decode.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantArtifact(
    val fileId: Long = 0,
    val name: String = "",
    val size: Long = 0,
    val kind: String = "",
    val url: String = "",
)
