package im.core.protocol

import kotlinx.serialization.Serializable

// 云盘节点列表。
@Serializable
data class DriveNodeList(
    val items: List<DriveNode> = emptyList(),
)
