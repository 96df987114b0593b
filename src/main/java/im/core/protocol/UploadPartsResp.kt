package im.core.protocol

import kotlinx.serialization.Serializable

/** 分片上传 URL 列表响应 */
@Serializable
data class UploadPartsResp(
    /** 待上传分片列表 */
    val parts: List<PartUploadUrl> = listOf(),
    /** 过期时间 */
    val expiresIn: Int = 0
)
