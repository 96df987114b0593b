/*
 * Serializable rule of kind, time, date and days fields, each with a default so absent keys still
 * decode.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantTaskRule(
    val kind: String = "",
    val time: String = "",
    val date: String = "",
    val days: List<String> = emptyList()
)
