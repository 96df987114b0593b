/*
 * Holds the body of a text message, with optional mentions and format, and can be built directly
 * from a JSON element.
 */
package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 文本 / @ 消息载荷 */
@Serializable
data class TextContent(
    /** 文本正文 */
    val text: String,
    /** 被 @ 的成员列表 */
    val mentions: List<JsonElement> = listOf(),
    /** 格式 (可选) */
    val format: String? = null
) {
    /**
     * parse hands the class's generated serializer to decodeJson together with the given element.
     */
    companion object {
        /** 从 JSON 元素解析 TextContent */
        fun parse(content: JsonElement): TextContent =
            decodeJson(serializer(), content)
    }
}
