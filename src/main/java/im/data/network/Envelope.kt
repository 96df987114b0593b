package im.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 统一响应包装：{@code { "code": 0, "msg": "", "data": {...} }}。
 * data 用 JsonElement 占位。
 */
@Serializable
data class Envelope(
    val code: Int = 0,
    val msg: String = "",
    val data: JsonElement? = null,
)
