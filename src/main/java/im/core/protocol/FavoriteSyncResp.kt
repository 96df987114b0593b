package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * 服务端 FavoriteSyncResp（增量分页） */
@Serializable
data class FavoriteSyncResp(
    val items: List<FavoriteSyncItem> = emptyList(),
    val version: Long = 0L,
    val hasMore: Boolean = false,
    val reset: Boolean = false,
)
