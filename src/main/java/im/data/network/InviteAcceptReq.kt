/*
 * Serializable request body for accepting an invite, with device and app fields.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class InviteAcceptReq(
    val inviteTicket: String,
    val inviteId: Long,
    val deviceType: String,
    val deviceId: String,
    val appVersion: String,
    val osVersion: String,
    val deviceModel: String,
) {
    /**
     * Convenience form that takes inviteId before inviteTicket, and fills deviceType with
     * "android" and a fixed app version string.
     */
    constructor(
        inviteId: Long,
        inviteTicket: String,
        deviceId: String,
        osVersion: String,
        deviceModel: String,
    ) : this(inviteTicket, inviteId, "android", deviceId, "1.5.162", osVersion, deviceModel)
}
