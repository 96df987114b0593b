/*
 * Draws a long-press message menu as a dark rounded panel of action tiles with an optional
 * reaction row, shown in a popup next to the pressed message. MessageMenuPopup's position provider
 * places the popup and, in doing so, writes the caret side and horizontal caret offset into a
 * shared MenuPlacement. MessageMenuPanel then reads those values to draw the caret above or below
 * its body. Tiles map each MenuAction to a fixed icon and label, with destructive actions tinted
 * as danger.
 */
package im.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.jk.im.R
import im.app.AppProcess
import im.app.ui.components.ImIcon
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.MenuAction
import im.core.presentation.MenuItem

// Action tiles per row.
private const val MENU_COLS = 5

/**
 * Message action menu body: an optional quick-reaction row on top, then
 * icon-topped action tiles in rows of [MENU_COLS], with a caret drawn above
 * or below the body.
 */
@Composable
fun MessageMenuPanel(
    items: List<MenuItem>,
    caretOnTop: Boolean,
    caretOffset: Int,
    // When non-null, the quick-reaction row sits at the top of the same body.
    reactions: Set<String>?,
    onPick: (String) -> Unit,
    onAction: (MenuItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalImColors.current
    val shape = RoundedCornerShape(10.dp)
    // IntrinsicSize.Max makes the column as wide as its widest child, so the caret row and the
    // tile body share one measured width.
    Column(
        modifier = modifier.width(IntrinsicSize.Max),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The caret is emitted outside the clipped body, so it is not cut off by the rounded clip.
        if (caretOnTop) MenuCaret(true, caretOffset, colors.ink)
        // Shadow is applied before clip so the shadow follows the rounded shape instead of being
        // clipped away.
        Column(
            modifier = Modifier
                .shadow(8.dp, shape)
                .clip(shape)
                .background(colors.ink, RectangleShape)
                .padding(horizontal = 2.dp, vertical = 2.dp),
        ) {
            // Quick reactions above the actions
            if (reactions != null) AppProcess.ReactionPickRow(reactions, onPick)
            // At most MENU_COLS cells per row.
            items.chunked(MENU_COLS).forEach { row ->
                Row(Modifier) {
                    // Items are laid out in rows by chunked(MENU_COLS), so seven items give a row
                    // of five and then a row of two; an empty list gives no rows.
                    row.forEach { item ->
                        val (icon, label) = when (item.action) {
                            // The when has no else branch, so every MenuAction value must be
                            // listed here; adding one without a branch makes the expression
                            // non-exhaustive and fails to compile.
                            MenuAction.COPY      -> R.drawable.ic_content_copy to "复制"
                            MenuAction.NOTES     -> R.drawable.ic_notes to "转文字"
                            MenuAction.HIDE_TEXT -> R.drawable.ic_visibility_off to "隐藏文字"
                            MenuAction.DOWNLOAD  -> R.drawable.ic_download to "保存"
                            MenuAction.FORWARD   -> R.drawable.ic_forward to "转发"
                            MenuAction.REPLY     -> R.drawable.ic_format_quote to "引用"
                            MenuAction.SAVE      -> R.drawable.ic_folder to "存到云盘"
                            MenuAction.STAR      -> R.drawable.ic_star to "收藏"
                            MenuAction.PROMOTE   -> R.drawable.ic_calendar_month to "添加到日程"
                            MenuAction.REMIND    -> R.drawable.ic_schedule to "提醒"
                            MenuAction.ADD_EMOJI -> R.drawable.ic_favorite to "添加表情"
                            MenuAction.MULTI     -> R.drawable.ic_check_circle to "多选"
                            MenuAction.REVOKE    -> R.drawable.ic_undo to "撤回"
                            MenuAction.DELETE    -> R.drawable.ic_delete to "删除"
                            MenuAction.CANCEL    -> R.drawable.ic_close to "取消发送"
                            MenuAction.HIDE      -> R.drawable.ic_visibility_off to "隐藏"
                            MenuAction.MULTI_SELECT -> R.drawable.ic_select_all to "全选"
                        }

                        // REVOKE, DELETE and CANCEL use the danger colour; every other action uses
                        // the normal on-ink colour, and both are dimmed when disabled.
                        val baseTint = if (item.action == MenuAction.REVOKE || item.action == MenuAction.DELETE || item.action == MenuAction.CANCEL) colors.menuDanger else colors.onInk
                        // Disabled actions are dimmed.
                        val tint = if (item.enabled) baseTint else baseTint.copy(alpha = 0.4f)
                        // Each tile is at least 50dp wide and exactly 52dp tall; a disabled tile
                        // ignores clicks and never calls onAction.
                        Column(
                            modifier = Modifier
                                .widthIn(min = 50.dp)
                                .height(52.dp)
                                .clickable(enabled = item.enabled) { onAction(item) }
                                .padding(horizontal = 4.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            ImIcon(icon, tint, 18.dp)
                            Text(label,
                                modifier = Modifier.padding(top = 3.dp),
                                color = tint,
                                softWrap = false,
                                maxLines = 1,
                                style = ImType.menu,
                            )
                        }
                    }
                }
            }
        }
        // When the caret is not on top it goes after the body, pointing down at an anchor below
        // the menu.
        if (!caretOnTop) MenuCaret(false, caretOffset, colors.ink)
    }
}

/**
 * Shows MessageMenuPanel in a focusable popup placed below the anchor when it fits, otherwise
 * above it, and passes the placement's caret side and offset down to the panel; the caretOnTop
 * argument is used only as a remember key for the provider.
 */
@Composable
fun MessageMenuPopup(
    items: List<MenuItem>,
    caretOnTop: Boolean,
    onDismiss: () -> Unit,
    reactions: Set<String>? = null,
    onPick: (String) -> Unit = {},
    onAction: (MenuItem) -> Unit,
) {
    val density = LocalDensity.current
    val capGap = with(density) { 2.dp.roundToPx() }   // gap between the caret tip and the bubble edge
    // Minimum distance in pixels kept between the popup and the window edges, e.g. 24px at a
    // density of 3.
    val margin = with(density) { 8.dp.roundToPx() }
    // Where the provider placed the body; read back by the panel for its caret.
    val screen = remember { MenuPlacement() }

    // The provider is rebuilt only when these keys change, so the same screen object keeps
    // receiving placement results.
    val provider = remember(caretOnTop, capGap, margin) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect, windowSize: IntSize,
                layoutDirection: LayoutDirection, popupContentSize: IntSize,
            ): IntOffset {
                // Right-aligned to the anchor, kept inside the window margins.
                val x = (anchorBounds.right - popupContentSize.width)
                    .coerceAtMost(windowSize.width - popupContentSize.width - margin)
                    .coerceAtLeast(margin)
                // Example: anchor bottom 500, capGap 6, content height 300, margin 24, window
                // height 2000 gives yBelow 506, and 506 + 300 + 24 = 830 fits.
                val yBelow = anchorBounds.bottom + capGap
                val fitsBelow = yBelow + popupContentSize.height + margin <= windowSize.height
                // Below the anchor when it fits, otherwise above it.
                val y = if (fitsBelow)
                    // Above the anchor, y is clamped to the margin, so a very tall menu can
                    // overlap the anchor instead of leaving the window.
                    yBelow else (anchorBounds.top - capGap - popupContentSize.height).coerceAtLeast(margin)
                // The caret sits on top exactly when the body is below the anchor, pointing up at
                // it.
                screen.capOnTop = fitsBelow
                // Caret offset is the anchor's centre x measured from the popup's left edge. For
                // example, with anchor right 1000, anchor centre 800, width 400, window 1080 and
                // margin 24, x is 600 and the offset is 200.
                screen.capOffset = anchorBounds.center.x - x
                return IntOffset(x, y)
            }
        }
    }

    // focusable = true lets the popup take focus, so onDismissRequest fires on outside touches or
    // back.
    Popup(
        popupPositionProvider = provider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // The panel gets capOffset less 8dp, so the example offset of 200 becomes 176 at a density
        // of 3.
        MessageMenuPanel(
            items = items,
            caretOnTop = screen.capOnTop,
            // Caret is centred on the anchor's middle.
            caretOffset = screen.capOffset - with(density) { 8.dp.roundToPx() },
            reactions = reactions,
            onPick = onPick,
            onAction = onAction,
        )
    }
}
