/*
 * Groups account tag states under one tenant, with a display title and the tenant's name.
 */
package im.core.presentation

import im.core.model.PersonTag

class AccountTagsUi {
    data class Group(
        val tenantId: Long,
        val title: String,
        val tenantName: String,
        val tags: List<PersonTag>
    )

}
