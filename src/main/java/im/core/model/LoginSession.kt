/*
 * One device's login session, with device and app details, login time and IP, current and online
 * flags, and identities.
 */
package im.core.model

data class LoginSession(
    val sessionId: Long,
    val deviceType: String,
    val deviceModel: String,
    val osVersion: String,
    val appVersion: String,
    val loginAt: Long,
    val loginIp: String,
    val current: Boolean,
    val online: Boolean,
    val identities: List<*>,
    val autoLogin: Boolean
)
