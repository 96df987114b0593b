/*
 * Carries the token and device details sent to authenticate a connection.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

// === 认证请求 ===
@Serializable
data class AuthReq(
    val token: String,
    val deviceType: String,
    val deviceId: String,
    val appVersion: String,
    val osVersion: String
) {
    /**
     * Fixes the device type and app version, so callers give only the token, device id and OS
     * version.
     */
    constructor(token: String, deviceId: String, osVersion: String) : this(
        token = token,
        deviceType = "android",
        deviceId = deviceId,
        appVersion = "1.5.162",
        osVersion = osVersion
    )
}
