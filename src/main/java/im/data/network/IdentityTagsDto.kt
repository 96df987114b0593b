/*
 * Holds a tenant's id, name and tags; missing fields deserialize to defaults.
 */
package im.data.network

import kotlinx.serialization.Serializable

/**
 * Tags default to null, not an empty list.
 */
@Serializable
data class IdentityTagsDto(
    val tenantId: Long = 0L,
    val tenantName: String = "",
    val tags: List<PersonTagDto>? = null,
)
