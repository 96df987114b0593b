/*
 * Computes where a bubble's long-press menu appears and reports the chosen side and tail position
 * back to the caller. Compose calls calculatePosition with the bubble rectangle and the measured
 * menu size. The method returns the window offset and also writes below and caretX into the shared
 * MenuPlacement, so those fields only hold values once a positioning pass has run.
 */
package im.app.ui.chat

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * 气泡长按菜单的定位。水平居中于气泡、夹到左右边距（[edge]）之内；气泡上沿在窗口上半部时
 * 放到气泡正下方，否则放到正上方，与气泡间留 [gap]。[placement] 是输出参数（菜单朝向 +
 * 尾巴横坐标 [MenuPlacement.caretX]），由本回调写入。
 */
private class MessageMenuPositionProvider(
  private val edge: Int,                       // 菜单离窗口左右边缘的最小距离 px
  private val gap: Int,                        // 菜单与气泡上/下沿的距离 px
  private val placement: MenuPlacement,        // 输出：由本回调写入的朝向 + 尾巴横坐标
) : PopupPositionProvider {
  override fun calculatePosition(
    anchorBounds: IntRect,                     // 气泡在窗口内的像素矩形
    windowSize: IntSize,                       // 窗口像素尺寸
    layoutDirection: LayoutDirection,          // 布局方向（此处未用）
    popupContentSize: IntSize,                 // 菜单实测尺寸（供夹边与尾巴回算）
  ): IntOffset {
    // 水平居中于气泡，夹到左右 edge；菜单比可用宽度还宽时最大 x 退到 edge。
    val maxX = (windowSize.width - popupContentSize.width - edge).let { if (it < edge) edge else it }
    val x = (anchorBounds.center.x - popupContentSize.width / 2).coerceIn(edge, maxX)
    // 气泡上沿在窗口上半部 → 放气泡正下方；否则放正上方（留 gap 间距）。
    val below = anchorBounds.top < windowSize.height / 2
    val y = if (below) {
      anchorBounds.bottom + gap                                     // 正下方：气泡下沿 + gap
    } else {
      anchorBounds.top - gap - popupContentSize.height              // 正上方：菜单下沿距气泡上沿 gap
    }
    placement.below = below
    // 尾巴横坐标相对菜单左边：气泡中心 − 夹后 x。
    placement.caretX = anchorBounds.center.x - x
    val y2 = if (y < 0) 0 else y                                 // 不超出窗口顶部
    return IntOffset(x, y2)
  }
}
