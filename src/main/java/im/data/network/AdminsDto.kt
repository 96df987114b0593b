/*
 * Serializable DTO of two string ID lists, each empty when absent from input.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AdminsDto(
    val mainIds: List<Long> = emptyList(),
    val subs: List<SubAdminDto> = emptyList()
)
