package im.data.network

import kotlinx.serialization.Serializable

/**
 * 反馈记录的网络 DTO。
 *
 * @param feedbackId 反馈 ID（必填字段）
 * @param reply 回复内容；缺省为空串
 * @param repliedAt 回复时间戳；缺省为 0
 * @param createdAt 提交时间戳；缺省为 0
 */
@Serializable
data class FeedbackDto(
    val feedbackId: Long,
    val type: Int = 1,
    val content: String = "",
    val images: List<String> = emptyList(),
    val device: FeedbackDeviceDto = FeedbackDeviceDto(),
    val crash: FeedbackCrashDto? = null,
    val status: Int = 1,
    val reply: String = "",
    val repliedAt: Long = 0,
    val createdAt: Long = 0
)
