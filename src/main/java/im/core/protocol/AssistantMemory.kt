package im.core.protocol

import kotlinx.serialization.Serializable

/** A memory entry kept by the assistant. */
@Serializable data class AssistantMemory(
    val id: Long,
    val kind: String = "pref",
    val text: String = "",
    val source: String = "",
    val expiresAt: Long = 0,
    val updatedAt: Long = 0,
    val kindName: String = "",
    val title: String = "",
    val pinned: Boolean = false,
    val ver: Int = 0,
    val sessionId: Long = 0,
    val sessionTitle: String = "",
    val unseen: Boolean = false,
)
