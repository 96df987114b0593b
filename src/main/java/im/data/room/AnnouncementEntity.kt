/*
 * Stores one app announcement as a Room row and maps it to the Announcement model.
 */
package im.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import im.core.model.Announcement

/** 应用公告。 */
@Entity(tableName = "app_announcement")
data class AnnouncementEntity(
    @PrimaryKey val announcementId: Long,
    val source: String,
    val sourceName: String,
    val publisherName: String,
    val title: String,
    val body: String,
    val level: Int,
    val publishedAt: Long,
    val expireAt: Long,
    val readAt: Long,
    val ackedAt: Long,
    val coverUrl: String
) {
    /**
     * Fields are passed by position, so column order must match the model constructor; the final
     * argument is always 0L because no column holds it.
     */
    fun toModel() = Announcement(
        announcementId, source, sourceName, publisherName, title, body,
        level, publishedAt, expireAt, readAt, ackedAt, coverUrl, 0L
    )
}
