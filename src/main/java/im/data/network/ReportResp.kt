package im.data.network

import kotlinx.serialization.Serializable

/** POST /reports 响应体 `{reportId}`。 */
@Serializable
data class ReportResp(val reportId: Long = 0)
