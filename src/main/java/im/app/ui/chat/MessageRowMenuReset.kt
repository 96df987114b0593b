/*
 * Clears the text selection once the bubble menu has closed. Calling run while the menu is open
 * does nothing, so it can be called repeatedly.
 */
package im.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * 消息菜单收起后复位文本选择：菜单为 null 时清除选区并结束拖拽。
 */
internal class MessageRowMenuReset(
  private val textSel: TextSelectState,        // 文本选择会话
  private val menu: MutableState<out List<*>?>, // menu.value != null ⇒ 菜单弹出中，不复位
) {
  fun run() {
    if (menu.value != null) return
    textSel.dragging = false
    textSel.range = null
  }
}
