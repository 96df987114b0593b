package im.data.network

import kotlinx.serialization.Serializable

/**
 * Login request body. Every field is required when decoding.
 */
@Serializable
data class LoginReq(
    val phone: String,
    val password: String,
    val deviceType: String,
    val deviceId: String,
    val appVersion: String,
    val osVersion: String,
    val deviceModel: String,
) {
    /** Fills in deviceType "android" and the app's version. */
    constructor(
        phone: String,
        password: String,
        deviceId: String,
        osVersion: String,
        deviceModel: String,
    ) : this(
        phone = phone,
        password = password,
        deviceType = "android",
        deviceId = deviceId,
        appVersion = "1.5.162",
        osVersion = osVersion,
        deviceModel = deviceModel,
    )
}
