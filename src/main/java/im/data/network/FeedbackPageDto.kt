package im.data.network

import kotlinx.serialization.Serializable

/**
 * 「我的反馈」分页响应 {items, hasMore}。
 *
 * @param items 本页记录
 * @param hasMore 是否还有下一页
 */
@Serializable
data class FeedbackPageDto(
    val items: List<FeedbackDto> = emptyList(),
    val hasMore: Boolean = false
)
