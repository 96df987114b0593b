package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 服务端收藏一条。`content` 为 JSON 对象，`type` 标明其类型。
 */
@Serializable
data class ServerFavorite(
    val favoriteId: Long,
    val type: String = "",
    val content: JsonObject = JsonObject(emptyMap()),
    val source: ServerFavoriteSource = ServerFavoriteSource(),
    val createdAt: Long = 0,
)
