/*
 * Holds an announcement as it arrives over the network and maps it field for field onto the core
 * Announcement model through toModel.
 */
package im.data.network

import im.core.model.Announcement
import kotlinx.serialization.Serializable

/**
 * Only announcementId, source and title must be present when decoding, and any other missing key
 * takes its default shown here.
 */
@Serializable
data class AnnouncementDto(
    val announcementId: Long,
    val source: String,
    val sourceName: String = "",
    val publisherName: String = "",
    val title: String,
    val body: String = "",
    val level: Int = 1,
    val publishedAt: Long = 0L,
    val expireAt: Long = 0L,
    val readAt: Long = 0L,
    val ackedAt: Long = 0L,
    val coverUrl: String = "",
    val appId: Long = 0L,
) {
    /**
     * Copies every field unchanged, with no checks or conversion.
     */
    fun toModel() = Announcement(
        announcementId = announcementId,
        source = source,
        sourceName = sourceName,
        publisherName = publisherName,
        title = title,
        body = body,
        level = level,
        publishedAt = publishedAt,
        expireAt = expireAt,
        readAt = readAt,
        ackedAt = ackedAt,
        coverUrl = coverUrl,
        appId = appId,
    )
}
