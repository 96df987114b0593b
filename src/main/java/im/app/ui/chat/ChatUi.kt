/*
 * A single immutable snapshot of everything the chat screen renders: the conversation, its
 * timeline, input state, and flags that enable features such as calls, bots or the file helper. As
 * a data class it gets field-wise equality and copy, so a new state is produced by copying with
 * changed fields.
 */
package im.app.ui.chat

import im.core.model.ConvType
import im.core.model.Conversation
import im.core.model.GroupInfo
import im.core.model.GroupMember
import im.core.model.WorkStatus
import im.core.presentation.ChatInput
import im.core.presentation.TimelineItem

/**
 * 聊天页渲染模型。
 */
data class ChatUi(
  val conv: Conversation?,                     // 当前会话（null 无会话）
  val group: GroupInfo?,                       // 群信息，非群 null
  val title: String,                           // 标题
  val items: List<TimelineItem>,               // 时间线
  val moreLocal: Boolean,                      // 本地还有更早消息
  val names: Map<Long, String>,                // 显示名
  val members: List<GroupMember>,              // 群成员
  val input: ChatInput,                        // 输入区状态
  val callable: Boolean,                       // 可发起通话
  val external: Boolean,                       // 外部会话
  val selfTenantId: Long,                      // 自己所属租户
  val bots: Set<Long>,                         // 机器人
  val botChannel: Boolean,                     // 机器人会话
  val peerWorkStatus: WorkStatus?,             // 对端工作状态
  val fileHelper: Boolean,                     // 文件助手会话
) {
  /**
   * This is derived on each access. With no conversation the safe call yields null, which never
   * equals GROUP, so isGroup is false.
   */
  val isGroup: Boolean
    get() = conv?.type == ConvType.GROUP
}
