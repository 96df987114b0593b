/*
 * Serializable question set; absent fields decode as empty lists, an empty id and state "pending".
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantAsk(
    val id: String = "",
    val questions: List<AssistantAskQuestion> = emptyList(),
    val state: String = "pending",
    val answers: List<AssistantAskAnswer> = emptyList(),
)
