/*
 * Holds one assistant turn as an immutable, serializable record, pairing the user's input with the
 * reply's progress state, content and feedback.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so decoding can omit any of them; the secondary constructor
 * passes createdAt by name because the parameters before it are skipped.
 */
@Serializable
data class AssistantTurn(
    val id: Long,
    val text: String = "",
    val attachments: List<AssistantAttachment> = emptyList(),
    val state: String = "running",
    val note: String = "",
    val steps: List<AssistantStep> = emptyList(),
    val asks: List<AssistantAsk> = emptyList(),
    val answer: String = "",
    val cites: List<AssistantCite> = emptyList(),
    val artifacts: List<AssistantArtifact> = emptyList(),
    val actions: List<AssistantAction> = emptyList(),
    val feedback: Int = 0,
    val lastSeq: Int = 0,
    val createdAt: Long = 0,
) {
    /** Starts a new turn in the "running" state with everything else at its default. */
    constructor(id: Long, createdAt: Long, text: String, attachments: List<AssistantAttachment>) :
        this(id, text, attachments, createdAt = createdAt)
}
