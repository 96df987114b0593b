package im.core.protocol

import kotlinx.serialization.Serializable

/** Sticker in API responses. */
@Serializable
data class ServerSticker(
    val stickerId: Long,
    val url: String = "",
    val thumbUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val size: Long = 0L,
    val createdAt: Long = 0L,
)
