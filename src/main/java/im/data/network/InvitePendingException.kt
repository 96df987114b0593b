package im.data.network

import im.core.model.ApiException
import im.core.model.InvitePending

/**
 * 错误码 2014：存在待处理邀请，[pending] 为待处理邀请数据。
 */
class InvitePendingException(
    val pending: InvitePending?,
    detail: String
) : ApiException(2014, detail)
