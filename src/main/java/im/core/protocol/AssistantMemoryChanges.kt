package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * 助手记忆档案变更列表。
 */
@Serializable
data class AssistantMemoryChanges(
    val items: List<AssistantMemoryChange> = emptyList(),
)
