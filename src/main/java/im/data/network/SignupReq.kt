/*
 * Serializable signup request carrying the ticket, account name, optional password, accepted
 * agreement version and device details.
 */
package im.data.network

import kotlinx.serialization.Serializable

/**
 * Only password has a default, so every other field must be supplied; the secondary constructor
 * takes seven of the nine fields and fills the two device constants itself, passing everything to
 * the primary constructor by name.
 */
@Serializable
data class SignupReq(
    val ticket: String,
    val name: String,
    val password: String? = null,
    val agreeVersion: Int,
    val deviceType: String,
    val deviceId: String,
    val appVersion: String,
    val osVersion: String,
    val deviceModel: String,
) {
    // deviceType / appVersion are fixed to "android" / "1.5.162".
    constructor(
        ticket: String,
        name: String,
        password: String?,
        agreeVersion: Int,
        deviceId: String,
        osVersion: String,
        deviceModel: String,
    ) : this(
        ticket = ticket,
        name = name,
        password = password,
        agreeVersion = agreeVersion,
        deviceType = "android",
        deviceId = deviceId,
        appVersion = "1.5.162",
        osVersion = osVersion,
        deviceModel = deviceModel,
    )
}
