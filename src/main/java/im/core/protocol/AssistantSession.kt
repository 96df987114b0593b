/*
 * Serializable session record in which only id is required; missing fields decode to empty text,
 * zero or false.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantSession(
    val id: Long,
    val title: String = "",
    val updatedAt: Long = 0L,
    val fromTask: Boolean = false,
    val summary: String = "",
    val turns: Int = 0,
    val images: Int = 0,
    val files: Int = 0,
    val artifacts: Int = 0,
    val pending: Int = 0,
)
