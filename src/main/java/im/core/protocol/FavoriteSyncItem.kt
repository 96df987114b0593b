package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * 服务端 FavoriteSyncItem（增量同步单条） */
@Serializable
data class FavoriteSyncItem(
    val favoriteId: Long,
    val removed: Boolean = false,
    val favorite: ServerFavorite? = null,
)
