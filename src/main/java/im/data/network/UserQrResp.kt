/*
 * Serializable response that wraps exactly one UserDto under the user key.
 */
package im.data.network

import kotlinx.serialization.Serializable

@Serializable
data class UserQrResp(val user: UserDto)
