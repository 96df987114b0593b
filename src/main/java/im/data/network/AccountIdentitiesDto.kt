/*
 * Serializable list of app entries plus an invite count, where a missing key takes its default
 * value.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountIdentitiesDto(
    val items: List<AccountIdentityDto> = emptyList(),
    val invites: Int = 0,
    val deactivation: DeactivationDto? = null,
    val account: AccountRefDto? = null,
)
