package im.data.network

import kotlinx.serialization.Serializable

/**
 * Login response. Every field is optional and falls back to its default.
 */
@Serializable
data class LoginResp(
    val accessToken: String = "",
    val expiresIn: Long = 0L,
    val refreshToken: String = "",
    val refreshExpiresIn: Long = 0L,
    val user: UserDto? = null,
    val tenantName: String = "",
    val tenantNo: String = "",
    val identities: List<IdentityDto> = emptyList(),
    val deactivateCancelled: Boolean = false,
    val account: AccountRefDto? = null,
)
