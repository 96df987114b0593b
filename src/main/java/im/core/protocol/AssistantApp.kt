/*
 * Groups an app's AssistantAppTool tools; every property has a default, so an empty object decodes.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantApp(
    val appId: Long = 0,
    val name: String = "",
    val icon: String = "",
    val tools: List<AssistantAppTool> = emptyList()
)
