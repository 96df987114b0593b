package im.core.protocol

import kotlinx.serialization.Serializable

/** 助手记忆快照。 */
@Serializable
data class AssistantMemoryList(
    val memoryOn: Boolean = true,
    val autoMemory: Boolean = true,
    val items: List<AssistantMemory> = emptyList(),
    val max: Int = 200,
    val pinMax: Int = 15,
    val pinChars: Int = 1200,
    val unseen: Int = 0,
)
