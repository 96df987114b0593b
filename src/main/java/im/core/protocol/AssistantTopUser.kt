/*
 * Serializable per-user credits and turns; absent keys decode to their defaults.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssistantTopUser(
    val userId: Long = 0,
    val name: String = "",
    val credits: Double = 0.0,
    val turns: Int = 0,
)
