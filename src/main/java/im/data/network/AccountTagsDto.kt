/*
 * Serializable account tags DTO; missing fields decode to reco true and null lists.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountTagsDto(
    val reco: Boolean = true,
    val account: List<PersonTagDto>? = null,
    val identities: List<IdentityTagsDto>? = null, // 标签
)
