package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * 助理向用户发起的一道结构化交互题。
 */
@Serializable
data class AssistantAskQuestion(
    val question: String = "",
    val header: String = "",
    val multi: Boolean = false,
    val options: List<AssistantAskOption> = emptyList(),
)
