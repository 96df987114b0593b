/*
 * Serializable description of a device, in which every string field defaults to empty.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class QrLoginDevice(
    val deviceType: String = "",
    val osVersion: String = "",
    val appVersion: String = "",
    val deviceModel: String = "",
) {
    /**
     * The secondary constructor fixes deviceType to "pc" and takes the other three fields in
     * order.
     */
    constructor(osVersion: String, appVersion: String, deviceModel: String) : this(
        deviceType = "pc",
        osVersion = osVersion,
        appVersion = appVersion,
        deviceModel = deviceModel,
    )
}
