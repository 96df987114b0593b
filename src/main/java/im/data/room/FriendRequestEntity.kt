/*
 * Defines the Room table friendreq, one row per requestId, with fromUserId, toUserId, message,
 * integer status and timestamps.
 */
package im.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "friendreq")
data class FriendRequestEntity(
    val status: Int,
    @PrimaryKey val requestId: Long,
    val fromUserId: Long,
    val toUserId: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val message: String,
)
