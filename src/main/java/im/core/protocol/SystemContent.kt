package im.core.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** 系统内容载荷 */
@Serializable
data class SystemContent(
    /** 系统事件码 */
    val code: String,
    /** 该事件的结构化参数 */
    val params: JsonObject = JsonObject(emptyMap())
)
