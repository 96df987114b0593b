package im.core.protocol

import kotlinx.serialization.Serializable

// 云盘打开文件结果:签名直链 signedUrl + 过期时间 expiresAt。
// allowDownload 是文件级下载开关;name/size/mime 是文件元数据。
@Serializable
data class DriveOpened(
    val signedUrl: String,
    val expiresAt: Long = 0,
    val allowDownload: Boolean = false,
    val name: String = "",
    val size: Long = 0,
    val mime: String = "",
)
