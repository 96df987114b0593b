/*
 * Describes the client device; generated equality uses the three constructor fields, while hashing
 * and printing also include two fixed constants.
 */
package im.core.network

data class DeviceInfo(
    val deviceId: String,
    val osVersion: String,
    val deviceModel: String,
) {
    // Device type and app version are fixed values, but still take part in hashing and printing.
    override fun hashCode(): Int {
        // Equal instances still hash equally because the constants contribute identically each
        // time; fields fold in order with multiplier 31.
        var result = DEVICE_TYPE.hashCode()
        result = 31 * result + deviceId.hashCode()
        result = 31 * result + APP_VERSION.hashCode()
        result = 31 * result + osVersion.hashCode()
        result = 31 * result + deviceModel.hashCode()
        return result
    }

    override fun toString(): String =
        "DeviceInfo(deviceType=$DEVICE_TYPE, deviceId=$deviceId, appVersion=$APP_VERSION, " +
            "osVersion=$osVersion, deviceModel=$deviceModel)"

    /**
     * Private, so callers see these values only through toString.
     */
    private companion object {
        const val DEVICE_TYPE = "android"
        const val APP_VERSION = "1.5.162"
    }
}
