/*
 * Shows a list of menu items in a focusable popup window and picks its placement, caret, border,
 * shadow and scale-in origin from the style. During placement the position provider writes two
 * shared states: the caret offset from the right edge and the transform origin. The popup content
 * reads both, so the menu grows out of the corner or point nearest the anchor. A transition state
 * keeps the popup composed until the fade-out ends. Clicking an item first dismisses the menu and
 * then runs that item's action.
 */
package im.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import im.app.ui.theme.ImType
import im.app.ui.theme.KeepDensity
import im.app.ui.theme.LocalImColors

// 尺寸（dp）
const val MENU_PADDING = 12f
/**
 * Gap between an item icon and its text; it is also added to the divider inset so dividers line up
 * with the text.
 */
const val MENU_ICON_GAP = 10f
const val CARET_WIDTH = 14f
/**
 * Extra top padding for the caret style.
 */
const val CARET_HEIGHT = 7f
/**
 * Corner radius of every style except the caret style.
 */
const val MENU_RADIUS = 8f

/**
 * 弹出菜单：按 [style] 决定定位方式、箭头、边框与阴影。
 */
@Composable
fun ImPopupMenu(
    visible: Boolean,
    onDismiss: () -> Unit,
    items: List<PopupMenuItem>,
    style: PopupMenuStyle = PopupMenuStyle.LIGHT,
) {
    // 淡入淡出状态
    val visibleState = remember { MutableTransitionState(false) }
    // The transition starts hidden, so even a menu opened visible plays the enter animation.
    visibleState.targetState = visible
    // The early return happens only when the menu is both hidden and has finished animating out,
    // so the popup stays in place for the whole fade-out.
    if (!visibleState.currentState && !visibleState.targetState) return

    val density = LocalDensity.current

    // Every style except LIGHT gets a border, taller rows (48dp instead of 44dp), dividers and a
    // lighter shadow.
    val onButton = style != PopupMenuStyle.LIGHT
    val caret = style == PopupMenuStyle.BELOW_CARET
    // 与锚点的间距
    val gapPx = with(density) { (if (caret) 0.dp else if (style == PopupMenuStyle.ABOVE) 14.dp else 4.dp).roundToPx() }
    // 与窗口边缘的最小距离
    val edgePx = with(density) { 8.dp.roundToPx() }

    // 箭头位置：指向目标中心。默认 20dp，由 positionProvider 在定位时重算。
    // caretFromRight = 菜单右边缘到锚点中心的距离
    val caretFromRight = remember {
        // Only the BELOW_CARET branch of the position provider overwrites this value, and it does
        // so before the caret shape reads it.
        mutableIntStateOf(with(density) { 20.dp.roundToPx() })
    }
    // 放大动画的原点：positionProvider 在 popup 定位时机写入这个 state，Popup 内层 AnimatedVisibility 的 enter 会读取。
    val popupOWB = remember { mutableStateOf(TransformOrigin(1f, 0f), policy = neverEqualPolicy()) }

    // The provider is rebuilt only when the style changes, and it keeps the gap and edge pixel
    // values from that moment.
    val positionProvider = remember(style) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect, windowSize: IntSize,
                layoutDirection: LayoutDirection, popupContentSize: IntSize,
            ): IntOffset {
                return when (style) {
                    // 默认在锚点顶部下方、左对齐；放不下时向左 / 向上翻转
                    PopupMenuStyle.LIGHT -> run {
                        // Example with edgePx 8: anchor left 900, menu width 200, window width
                        // 1080. 900+200+8 = 1108 > 1080, so x becomes 700 and the horizontal
                        // origin moves to the right edge (1f).
                        var x = anchorBounds.left
                        val y: Int
                        val rightFit = x + popupContentSize.width + edgePx <= windowSize.width
                        if (!rightFit) x = (x - popupContentSize.width).coerceAtLeast(edgePx)
                        val belowY = anchorBounds.top + gapPx
                        val belowFit = belowY + popupContentSize.height + edgePx <= windowSize.height
                        // When the menu doesn't fit below, it is placed above the anchor's top
                        // edge, but never closer than edgePx to the window top.
                        y = if (belowFit) belowY else
                            (anchorBounds.top - gapPx - popupContentSize.height).coerceAtLeast(edgePx)
                        // 缩放原点取靠近锚点的那个角
                        popupOWB.value = TransformOrigin(
                            pivotFractionX = if (rightFit) 0f else 1f,
                            pivotFractionY = if (belowFit) 0f else 1f,
                        )
                        IntOffset(x, y)
                    }

                    // 位于锚点上方，水平位置限制在窗口内
                    PopupMenuStyle.ABOVE -> {
                        // x starts edgePx to the right of the anchor's left edge and is clamped to
                        // the window. Example: left 100, width 200, window 1080 gives min(108,
                        // 872) = 108.
                        val x = (anchorBounds.left + edgePx)
                            .coerceAtMost(windowSize.width - edgePx - popupContentSize.width)
                            .coerceAtLeast(edgePx)
                        // The scale origin sits at the anchor's centre on the bottom edge. With
                        // centre 150 and x 108, the origin is 42/200 = 0.21. The width is forced
                        // to at least 1 so the division never divides by zero.
                        popupOWB.value = TransformOrigin(
                            pivotFractionX = (anchorBounds.center.x - x).toFloat() / popupContentSize.width.coerceAtLeast(1),
                            pivotFractionY = 1f,
                        )
                        IntOffset(x, (anchorBounds.top - gapPx - popupContentSize.height).coerceAtLeast(edgePx))
                    }

                    // 位于锚点下方、右对齐，箭头指向锚点中心
                    else -> {
                        // 菜单右边缘对齐锚点右边缘再向内缩 edgePx
                        var x = anchorBounds.right - edgePx - popupContentSize.width
                        // When the menu is wider than the space to its left, it is pinned to the
                        // left edge margin and the caret offset below adjusts to match.
                        if (x < edgePx) x = edgePx
                        // 现在算 caretFromRight 像素补偿，让 caret 顶点指向 anchor.center.x
                        val cr = x + popupContentSize.width - anchorBounds.center.x
                        // The floor of twice edgePx keeps the caret off the rounded right corner,
                        // even when the anchor centre lies beyond the menu's right edge.
                        caretFromRight.intValue = cr.coerceAtLeast(edgePx * 2)
                        popupOWB.value = TransformOrigin(
                            pivotFractionX = 1f - caretFromRight.intValue.toFloat() / popupContentSize.width.coerceAtLeast(1),
                            pivotFractionY = 0f,
                        )
                        // This style always opens below the anchor with no vertical flip. gapPx is
                        // 0 here, so the caret touches the anchor.
                        IntOffset(x, anchorBounds.bottom + gapPx)
                    }
                }
            }
        }
    }

    // Popup 用 LocalDensity：它在独立的窗口里，需要手动注入同一个 density
    val popupDensity = LocalDensity.current

    // Focusable, so a tap outside or a back press goes to onDismiss.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        KeepDensity(popupDensity) {
            AnimatedVisibility(
                visibleState = visibleState,
                enter = fadeIn(animationSpec = tween(120)) + scaleIn(
                    animationSpec = tween(150),
                    initialScale = 0.9f, // 起始为容器的 90%
                    // 原点来自 positionProvider 写入的 popupOWB
                    transformOrigin = popupOWB.value,
                ),
                exit = fadeOut(animationSpec = tween(100)),

                ) {
                // The surface, border, divider, text and danger colours all come from the theme
                // colours read here.
                val c = LocalImColors.current

                // clip + border + 阴影统一作用在同一形状上。
                val shape: Shape = if (caret) CaretShape(
                    fromRight = caretFromRight.intValue,
                ) else RoundedCornerShape(MENU_RADIUS.dp)

                // Max intrinsic width gives every row the width of the widest item, with 96dp as
                // the minimum.
                Column(
                    modifier = Modifier.width(IntrinsicSize.Max).widthIn(min = 96.dp).run {
                        var m = this
                        // 阴影：ABOVE 4dp，其他非 LIGHT 样式 8dp，LIGHT 10dp
                        m = when (style) {
                            PopupMenuStyle.ABOVE -> m.shadow(4.dp, shape)
                            else -> m.shadow(if (onButton) 8.dp else 10.dp, shape)
                        }
                        m
                    }
                        .clip(shape)

                        .background(c.surface, RectangleShape)
                        .then(
                            if (onButton) Modifier.border(0.5.dp, c.border, shape) else Modifier
                        ).padding(top = if (caret) CARET_HEIGHT.dp else 0.dp)
                        .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Danger items tint both the icon and the text with the danger colour.
                    items.forEachIndexed { i, item ->
                        val tag = if (item.danger) c.danger else c.text
                        // onDismiss runs before the item action, so the menu has already started
                        // closing when the action runs.
                        Row(
                            modifier = Modifier.fillMaxWidth().heightIn(
                                min = if (onButton) 48.dp else 44.dp,
                            )
                                .clickable(onClick = {
                                    onDismiss.invoke()
                                    item.onClick()
                                })
                                .padding(horizontal = MENU_PADDING.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (item.icon != null) {
                                ImIcon(
                                    icon = item.icon,
                                    tint = tag,
                                    size = 20.dp,
                                )
                                // The 20dp icon plus this gap sets the divider inset used below.
                                Spacer(Modifier.width(MENU_ICON_GAP.dp))
                            }
                            // A single line keeps every row the same height, and long text is cut
                            // rather than wrapped.
                            Text(item.text, color = tag, maxLines = 1, style = ImType.panel)
                            if (item.dot) {
                                Spacer(Modifier.width(8.dp))
                                DotBadge()
                            }
                        }
                        // The divider is skipped after the last item, and LIGHT menus get no
                        // dividers.
                        if (onButton && i < items.size - 1) {
                            Box(
                                Modifier.fillMaxWidth()
                                    .padding(start = if (item.icon != null) (MENU_PADDING + 20f + MENU_ICON_GAP).dp else MENU_PADDING.dp)
                                    .height(0.5.dp)
                                    .background(c.divider, RectangleShape)
                            )
                        }
                    }
                }
            }
        }
    }
}
