package im.data.network

import kotlinx.serialization.Serializable

/** 登录会话列表项。 */
@Serializable
data class LoginSessionDto(
    val sessionId: Long = 0,
    val deviceType: String = "",
    val deviceModel: String = "",
    val osVersion: String = "",
    val appVersion: String = "",
    val loginAt: Long = 0,
    val loginIp: String = "",
    /** 是否当前会话。 */
    val current: Boolean = false,
    /** 是否在线。 */
    val online: Boolean = false,
    /** 该会话关联的身份。 */
    val identities: List<String> = emptyList(),
    val autoLogin: Boolean = false,
)
