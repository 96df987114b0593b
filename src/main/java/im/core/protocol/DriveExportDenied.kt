package im.core.protocol

import kotlinx.serialization.Serializable

/** driveExported 响应中"未允许导出"的节点 + 原因 */
@Serializable
data class DriveExportDenied(
    val nodeId: Long,
    val reason: String,
)
