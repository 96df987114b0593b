package im.data.network

import kotlinx.serialization.Serializable

/**
 * POST /reports 请求体。
 *
 * targetType 与 reason 必填，其余字段缺省时为 0 / 空 / null。
 */
@Serializable
data class ReportSubmit(
    val targetType: Int,
    val userId: Long = 0,
    val groupId: Long = 0,
    val cid: Long = 0,
    val seqs: List<Long> = emptyList(),
    val reason: Int,
    val text: String = "",
    val imageKeys: List<String> = emptyList(),
    val carry: List<kotlinx.serialization.json.JsonObject>? = null,
)
