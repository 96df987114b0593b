package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * 单题作答。
 */
@Serializable
data class AssistantAskAnswer(
    val choices: List<String> = emptyList(),
    val other: String = "",
)
