/*
 * Holds one answer option of a question, and every field defaults to empty so
 * kotlinx.serialization can decode input that leaves fields out.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantAskOption(
    val label: String = "",
    val desc: String = "",
)
