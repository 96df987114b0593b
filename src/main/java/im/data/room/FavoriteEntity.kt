/*
 * Defines the Room table favorite, one row per favoriteId, with type, content, createdAt and the
 * src-prefixed fields stored as plain columns.
 */
package im.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite")
data class FavoriteEntity(
    @PrimaryKey val favoriteId: Long,
    val type: String,
    val content: String,
    val srcCid: Long,
    val srcSeq: Long,
    val srcConvType: Int,
    val srcConvName: String,
    val srcSenderId: Long,
    val srcSenderName: String,
    val srcTs: Long,
    val createdAt: Long,
)
