/*
 * Pairs an invited flag with an optional invite that defaults to null.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class InvitedDto(
    val invited: Boolean = false,
    val invite: JoinInviteDto? = null
)
