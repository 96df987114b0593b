/*
 * Bundles an account's identity list with its invite count, optional deactivation, id and phone.
 */
package im.core.model

data class AccountIdentities(
    val items: List<AccountIdentity>,
    val invites: Int,
    val deactivation: Deactivation?,
    val accountId: Long,
    val accountPhone: String,
)
