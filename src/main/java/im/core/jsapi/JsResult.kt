/*
 * A handler outcome: either a JSON data payload, or an error code with a message.
 */
package im.core.jsapi

import kotlinx.serialization.json.JsonObject

/** 一个处理结果（Native → JS）。 */
sealed interface JsResult {
    data class Ok(val data: JsonObject) : JsResult
    data class Err(val code: Int, val msg: String) : JsResult
}
