/*
 * Serializable response with an optional sticker, an added flag defaulting to true, and a version.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StickerAddResp(
    val sticker: ServerSticker? = null,
    val added: Boolean = true,
    val version: Long = 0
)
