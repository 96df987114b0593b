/*
 * Models a file or video message body as serializable fields that default to empty or zero, and
 * converts it to and from JSON elements.
 */
package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 文件 / 视频消息体。
 */
@Serializable
data class FileContent(
    val url: String = "",
    val name: String = "",
    val size: Long = 0,
    val mime: String = "",
    val video: VideoInfo? = null,
) {
    fun toJson(): JsonElement = ProtocolJson.encodeToJsonElement(FileContent.serializer(), this)

    companion object {
        // Reverses toJson by decoding a JSON element into FileContent through decodeJson with this
        // class's serializer.
        fun parse(content: JsonElement): FileContent = decodeJson(serializer(), content)
    }
}
