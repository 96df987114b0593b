/*
 * Serializable assistant task holding its rule, prompt, enabled flag, and next and last run
 * details.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding a task without it fails.
 */
@Serializable
data class AssistantTask(val id: Long, val name: String = "", val rule: AssistantTaskRule = AssistantTaskRule(), val ruleText: String = "", val prompt: String = "", val enabled: Boolean = true, val nextAt: Long = 0L, val lastAt: Long = 0L, val lastState: String = "", val lastNote: String = "", val lastSessionId: Long = 0L, val createdAt: Long = 0L)
