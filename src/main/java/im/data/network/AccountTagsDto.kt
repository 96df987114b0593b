/*
 * Serializable account tags DTO; missing fields decode to reco true and null lists.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountTagsDto(
    val reco: Boolean = true,
    val account: List<String>? = null,
    val identities: List<String>? = null, // 标签
)
