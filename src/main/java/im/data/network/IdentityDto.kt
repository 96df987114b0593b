package im.data.network

import kotlinx.serialization.Serializable

/**
 * 身份信封：`{ user, tenantName, tenantKind, tenantNo }`。
 *
 * 另可带上 JWT 令牌：
 *  - `accessToken` / `expiresIn`：访问令牌
 *  - `refreshToken` / `refreshExpiresIn`：刷新令牌
 *
 * 所有字段均带默认值，缺省时可直接反序列化。
 */
@Serializable
data class IdentityDto(
    val user: UserDto? = null,
    val tenantName: String = "",
    val tenantKind: Int = 1,
    val tenantNo: String = "",
    val accessToken: String = "",
    val expiresIn: Long = 0L,
    val refreshToken: String = "",
    val refreshExpiresIn: Long = 0L,
)
