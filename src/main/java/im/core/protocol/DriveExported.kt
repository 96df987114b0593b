package im.core.protocol

import kotlinx.serialization.Serializable

/**
 * 网盘导出响应：[items] 为可导出的文件，[denied] 为被拒绝的节点及原因。
 */
@Serializable
data class DriveExported(
    val items: List<DriveExportItem> = emptyList(),
    val denied: List<DriveExportDenied> = emptyList(),
)
