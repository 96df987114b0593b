/*
 * Holds one app's data for kotlinx.serialization, including its scopes, allowed domains, favorite
 * ordering, bot user and menu entries.
 */
package im.data.network

import kotlinx.serialization.Serializable

/**
 * Every field except appId and name has a default, so decoding succeeds when the input omits them.
 */
@Serializable
data class AppDto(
    val appId: Long,
    val name: String,
    val icon: String = "",
    val description: String = "",
    val category: String = "",
    val homepageUrl: String = "",
    val scopes: List<String> = emptyList(),
    val domainWhitelist: List<String> = emptyList(),
    val badge: Int = 0,
    val isFavorite: Int = 0,
    val favoriteSort: Int = 0,
    val sort: Int = 0,
    val botUserId: Long = 0,
    val menu: List<AppMenuItemDto> = emptyList(),
    val pcHomepageUrl: String = "",
)
