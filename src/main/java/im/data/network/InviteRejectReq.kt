/*
 * Serializable pairing of an invite ticket with one invite's ID.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
internal data class InviteRejectReq(val inviteTicket: String, val inviteId: Long)
