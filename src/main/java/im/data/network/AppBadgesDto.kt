/*
 * Serializable holder for a list of app items and a total.
 */
package im.data.network

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to an empty list and zero.
 */
@Serializable
data class AppBadgesDto(
    val items: List<AppDto> = emptyList(),
    val total: Int = 0
)
