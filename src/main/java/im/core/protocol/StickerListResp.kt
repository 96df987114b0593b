/*
 * Serializable response with a sticker list and a version; missing fields decode as empty and
 * zero.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StickerListResp(
    val items: List<ServerSticker> = emptyList(),
    val version: Long = 0
)
