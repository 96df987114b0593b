package im.data.network

import kotlinx.serialization.Serializable

/** lookup 响应。 */
@Serializable
data class LookupResp(
    val user: LookupUserDto? = null,
    val items: List<LookupUserDto> = emptyList(),
)
