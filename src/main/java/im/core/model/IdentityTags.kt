/*
 * A tenant's id and name together with an untyped list of tags.
 */
package im.core.model

data class IdentityTags(
    val tenantId: Long,
    val tenantName: String,
    val tags: List<PersonTag>
)
