/*
 * What kind of client a login session runs on, read from its device type: a phone, a PC client or
 * the web client.
 */
package im.core.model

enum class DeviceKind {
    Phone, Pc, Web;

    companion object {
        fun of(deviceType: String): DeviceKind = when (deviceType) {
            "windows", "mac", "pc" -> Pc
            "web" -> Web
            else -> Phone
        }
    }
}

/** The session's client kind. */
val LoginSession.deviceKind: DeviceKind get() = DeviceKind.of(deviceType)
