package im.data.network

import kotlinx.serialization.Serializable

/**
 * 语音输入 API 的数据类型容器，响应为 {@link Resp}。
 */
@Suppress("UNUSED")
class DictateApi private constructor() {
    /** 响应 data：单字段 text */
    @Serializable
    data class Resp(val text: String = "")
}
