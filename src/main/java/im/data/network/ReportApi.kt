/*
 * Submits a report by encoding the request as JSON, posting it with auth through ImHttp, and
 * returning the decoded reportId.
 */
package im.data.network

import im.core.protocol.ProtocolJson

/**
 * 举报提交：POST /reports，请求体 [ReportSubmit]，返回 reportId。
 */
class ReportApi(val http: ImHttp) {

    suspend fun submit(req: ReportSubmit): Long {
        val resp = http.post(
            path = "/reports",
            body = ProtocolJson.encodeToJsonElement(ReportSubmit.serializer(), req),
            type = ReportResp.serializer(),
            auth = true,
        )
        // Yields 0 when the response omits reportId, because ReportResp defaults it.
        return resp.reportId
    }
}
