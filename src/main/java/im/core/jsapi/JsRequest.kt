package im.core.jsapi

import kotlinx.serialization.json.JsonObject

/** 一个 JS → Native 请求。 */
data class JsRequest(
    /** JS 侧生成的 callback id。 */
    val id: String,
    /** API 名。 */
    val api: String,
    /** 请求体（原始 JSON）。 */
    val params: JsonObject,
)
