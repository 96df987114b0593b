/*
 * Holds an audio message's link, length in milliseconds and size; parse decodes it from a JSON
 * element, and absent fields default to empty or zero.
 */
package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AudioContent(
    val url: String = "",
    val durationMs: Long = 0, // 音频时长（毫秒）
    val size: Long = 0
) {
    companion object {
        fun parse(content: JsonElement): AudioContent {
            return decodeJson(serializer(), content)
        }
    }
}
