/*
 * Serializable response holding only a version number, which decodes as zero when absent.
 */
package im.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StickerVersionResp(
    val version: Long = 0
)
