package im.core.protocol

import kotlinx.serialization.Serializable

// === 认证响应 ===
@Serializable
data class AuthResp(
    val userId: Long,
    val tenantId: Long = 0,
    val connId: String = "",
    val ts: Long = 0,
    val heartbeatInterval: Int = 30, // 心跳间隔
    val heartbeatTimeout: Int = 90 // 心跳超时
)
