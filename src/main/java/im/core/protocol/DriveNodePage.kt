package im.core.protocol

import kotlinx.serialization.Serializable

// 云盘节点分页:一页子节点 + nextCursor + 调用者角色 role。
@Serializable
data class DriveNodePage(
    val items: List<DriveNode> = emptyList(),
    val nextCursor: String = "",
    val role: Int = 0,
)
