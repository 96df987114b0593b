/*
 * Carries the phone number, SMS code and device details for an SMS login request;
 * kotlinx.serialization encodes it, and a secondary constructor supplies the fixed client type and
 * version.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SmsLoginReq(
    val phone: String,
    val code: String,
    val deviceType: String,
    val deviceId: String,
    val appVersion: String,
    val osVersion: String,
    val deviceModel: String,
) {
    // Fills in the fixed client type and version; all fields stay required when deserializing.
    constructor(
        phone: String,
        code: String,
        deviceId: String,
        osVersion: String,
        deviceModel: String,
    ) : this(phone, code, "android", deviceId, "1.5.162", osVersion, deviceModel)
}
