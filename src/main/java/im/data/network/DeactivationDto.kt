/*
 * Serializable pair of a scope string and a Long at, defaulting to empty and zero.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeactivationDto(
    val scope: String = "",
    val at: Long = 0L,
)
