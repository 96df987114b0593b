/*
 * Serializable title plus a list of label/value items; missing fields decode as empty.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class WebLoginInfo(
    val title: String = "",
    val items: List<WebLoginItem> = emptyList()
)
