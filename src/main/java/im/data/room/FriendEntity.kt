/*
 * Defines the Room table friend, one row per userId, with a remark and createdAt.
 */
package im.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "friend")
data class FriendEntity(@PrimaryKey val userId: Long, val remark: String, val createdAt: Long)
