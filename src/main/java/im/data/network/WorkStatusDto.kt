/*
 * Serializable status record; absent fields decode as empty strings or zero expireAt.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class WorkStatusDto(
    val kind: String = "",
    val text: String = "",
    val expireAt: Long = 0L
)
