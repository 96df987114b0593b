/*
 * Serializable task list whose max defaults to 20; any field missing from the input decodes to its
 * default.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantTaskList(
    val items: List<AssistantTask> = emptyList(),
    val max: Int = 20
)
