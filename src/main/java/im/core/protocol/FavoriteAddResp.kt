/*
 * Serializable batch of FavoriteAddItem results plus a version; absent fields decode as empty and
 * 0.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteAddResp(
    val items: List<FavoriteAddItem> = emptyList(),
    val version: Long = 0,
)
