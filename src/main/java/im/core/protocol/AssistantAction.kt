/*
 * Holds one serializable assistant action; decoding fills any omitted property from its default.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding requires it.
 */
@Serializable
data class AssistantAction(
    val id: Long,
    val title: String = "",
    val fields: List<String> = emptyList(),
    val state: String = "pending",
    val result: String = "",
    val danger: Boolean = false,
    val warn: String = ""
)
