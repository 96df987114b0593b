/*
 * One serializable label/value pair; absent fields decode to empty strings.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class WebLoginItem(
    val label: String = "",
    val value: String = ""
)
