/*
 * Serializable device details whose four strings default empty for absent keys.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackDeviceDto(
    val platform: String = "",
    val model: String = "",
    val osVersion: String = "",
    val appVersion: String = "",
)
