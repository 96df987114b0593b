package im.data.network

import kotlinx.serialization.Serializable

/** 待处理邀请。 */
@Serializable
internal data class InvitePendingDto(
    val inviteTicket: String = "",
    val expiresIn: Int = 0,
    val invites: List<InviteSummaryDto> = emptyList(),
    val signupOpen: Boolean = false
)
