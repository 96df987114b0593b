/*
 * Holds a reco flag plus account-level and identity-level tag string lists.
 */
package im.core.model

data class AccountTags(
    val reco: Boolean,
    val account: List<PersonTag>,
    val identities: List<IdentityTags>,
)
