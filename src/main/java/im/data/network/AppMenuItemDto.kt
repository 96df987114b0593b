/*
 * Serializable menu item that converts, together with its nested sub-items, into the core
 * AppMenuItem model.
 */
package im.data.network

import im.core.model.AppMenuItem
import kotlinx.serialization.Serializable

@Serializable
data class AppMenuItemDto(
    val text: String = "",
    val type: String = "",
    val path: String = "",
    val url: String = "",
    val subItems: List<AppMenuItemDto> = emptyList(),
) {
    /**
     * Recurses through subItems, so the whole menu tree converts in one call.
     */
    fun toModel(): AppMenuItem = AppMenuItem(
        text = text,
        type = type,
        path = path,
        subItems = subItems.map { it.toModel() },
        url = url,
    )
}
