/*
 * Wraps join invites; a missing items key decodes as empty.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class JoinInvitesDto(
    val items: List<JoinInviteDto> = emptyList(),
)
