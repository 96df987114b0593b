package im.data.network

import kotlinx.serialization.Serializable

/** 限流错误体，retryAfter 缺省为 60。 */
@Serializable
data class RetryAfter(val retryAfter: Int = 60)
