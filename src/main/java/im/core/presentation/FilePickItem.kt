package im.core.presentation

import im.core.model.Message

/**
 * 文件选择器里的一项：[key] 唯一标识，[time] 时刻，[chat] 来自哪个会话，[message] 聊天里的原消息，
 * [path] 已下载文件的位置，[sender] 发送人。
 */
data class FilePickItem(
    val key: String,
    val name: String,
    val size: Long,
    val mime: String,
    val time: Long,
    val chat: String = "",
    val message: Message? = null,
    val path: String = "",
    val sender: String = "",
)
