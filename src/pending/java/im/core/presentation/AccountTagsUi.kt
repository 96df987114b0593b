/*
 * Groups account tag states under one tenant, with a display title and the tenant's name.
 */
package im.core.presentation

class AccountTagsUi {
    data class Group(
        val tenantId: Long,
        val title: String,
        val tenantName: String,
        val tags: List<AccountTagState>
    )

}
