/*
 * Usage entry held in AssistantUsage.days; missing fields decode to an empty date and zeros.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantUsageDay(
    val date: String = "",
    val credits: Double = 0.0,
    val turns: Int = 0,
)
