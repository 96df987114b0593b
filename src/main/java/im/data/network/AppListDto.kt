/*
 * Serializable app list payload in which every field defaults to an empty list when absent.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AppListDto(
    val items: List<AppDto> = emptyList(),
    val systemBotUserIds: List<Long> = emptyList(),
    val securityBotUserIds: List<Long> = emptyList(),
)
