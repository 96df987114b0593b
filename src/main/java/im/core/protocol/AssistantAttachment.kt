package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * 一条 AI 助理附件。
 */
@Serializable
data class AssistantAttachment(
    val url: String,
    val name: String = "",
    val size: Long = 0L,
    val kind: String = "file",
)
