/*
 * Checks quick phrases before they are saved, and reads the stored list back from a JSON array of
 * strings.
 */
package im.core.presentation

import im.core.protocol.ProtocolJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** 常用语：校验与存储格式（JSON 字符串数组）。 */
object QuickPhrases {
    /**
     * The limit applies to the trimmed text and is counted in UTF-16 chars, not code points.
     */
    const val MAX_LENGTH = 200

    val serializer: KSerializer<List<String>> = ListSerializer(String.serializer())

    /** 不能用时返回提示，能用时返回 null。 */
    fun error(text: String): String? {
        val t = text.trim()
        return when {
            t.isEmpty() -> "常用语不能为空"
            t.length > MAX_LENGTH -> "常用语最多 $MAX_LENGTH 个字"
            else -> null
        }
    }

    /** 读回存储的列表；没有或损坏时为空表。 */
    fun decode(stored: String?): List<String> {
        // Null and the empty string both give an empty list without attempting to parse.
        if (stored.isNullOrEmpty()) return emptyList()
        // Any decode failure, such as text that is not a JSON array of strings, gives an empty
        // list instead of throwing.
        return runCatching { ProtocolJson.decodeFromString(serializer, stored) }.getOrDefault(emptyList())
    }
}
