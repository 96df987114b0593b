package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * 助手记忆档案变更条目（前后快照）。
 */
@Serializable
data class AssistantMemoryChange(
    val id: Long,
    val memoryId: Long = 0,
    val op: String = "",
    val source: String = "",
    val group: Long = 0,
    val before: AssistantMemorySnap? = null,
    val after: AssistantMemorySnap? = null,
    val sessionId: Long = 0,
    val sessionTitle: String = "",
    val createdAt: Long = 0,
    val undone: Boolean = false,
)
