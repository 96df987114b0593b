/*
 * Serializable image description whose fields all default to zero or empty, so partial JSON still
 * decodes.
 */
package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ImageContent(
    val url: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val size: Long = 0,
    val thumbUrl: String = "",
) {
    companion object {
        /**
         * Passes the generated serializer and an already parsed JSON tree to decodeJson.
         */
        fun parse(content: JsonElement): ImageContent = decodeJson(serializer(), content)
    }
}
