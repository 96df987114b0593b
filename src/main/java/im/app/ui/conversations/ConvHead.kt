package im.app.ui.conversations

import im.core.model.GroupInfo

/**
 * 会话页顶部信息（用户 / 群）。
 */
data class ConvHead(
    val name: String,
    val group: GroupInfo?,
    val peerId: Long,
    val isGroup: Boolean,
    val fileHelper: Boolean,
)
