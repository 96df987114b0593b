/*
 * Serializable DTO of two string ID lists, each empty when absent from input.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AdminsDto(
    val mainIds: List<String> = emptyList(),
    val subs: List<String> = emptyList()
)
