/*
 * Encodes a native handler's result into the JSON string sent back to JS, tagged with the request
 * id. The shared Json instance ignores unknown keys and writes default values.
 */
package im.core.jsapi

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 协议编解码：纯函数，无副作用，可单测。 */
internal object JsProtocol {

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** 把一个 [JsResult] 编码成发回 JS 的 JSON 字符串。 */
    fun encodeResult(id: String, result: JsResult): String {
        val obj = buildJsonObject {
            put("id", id)
            // Ok always sends code 0 plus a data object. Err sends its own code and msg with no
            // data field.
            when (result) {
                is JsResult.Ok -> {
                    put("code", 0)
                    put("data", result.data)
                }
                is JsResult.Err -> {
                    put("code", result.code)
                    put("msg", result.msg)
                }
            }
        }
        return obj.toString()
    }
}
