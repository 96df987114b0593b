/*
 * Draws the body of a bottom sheet offering a grid of actions: a header with a leading slot, title
 * and optional subtitle, a divider, a height-capped scrolling grid of tiles, then a cancel row.
 * The panel is itself a composable function value taking a ColumnScope receiver and a SheetScope,
 * so it can be handed to whatever opens the sheet. Every exit goes through sheet.dismiss: a tile
 * passes its own onClick and cancel passes null, leaving the sheet to decide what runs after it
 * closes.
 */
package im.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import im.app.ui.theme.ImColors
import im.app.ui.theme.ImType

internal class ActionGridPanel1(
    private val c: ImColors,
    private val maxGrid: Dp,
    private val leading: (@Composable () -> Unit),
    private val title: String,
    private val subtitle: String?,
    private val cells: List<ActionGridCell>
) : @Composable (ColumnScope, SheetScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope, sheet: SheetScope) {
        Row(Modifier.fillMaxWidth().padding(horizontal = PAGE_GUTTER, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            leading()
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column whatever width is left after the leading slot and
            // spacer, so a long title ellipsizes instead of pushing them aside.
            Column(Modifier.weight(1f)) {
                Text(title, color = c.text, overflow = TextOverflow.Ellipsis, maxLines = 1, style = ImType.rowTitle)
                // isNullOrEmpty treats an empty subtitle like null, so no blank line with its 2 dp
                // top padding is drawn.
                if (!subtitle.isNullOrEmpty()) {
                    Text(
                        subtitle,
                        modifier = Modifier.padding(top = 2.dp),
                        color = c.text3,
                        maxLines = 1,
                        style = ImType.meta)
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
        // Modifier order matters here: heightIn before verticalScroll caps the visible area at
        // maxGrid and lets extra rows scroll, while the padding placed after the scroll belongs to
        // the scrolled content.
        Column(
            Modifier.fillMaxWidth().then(Modifier.heightIn(max = maxGrid)).verticalScroll(
                rememberScrollState()
            ).padding(horizontal = 8.dp, vertical = 12.dp),
        ) {
            // 每行 4 格，不足的用空白补齐
            for (chunk in cells.chunked(4)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    for (tile in chunk) {
                        // Clipping before clickable keeps the press ripple inside the rounded
                        // corners.
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable(
                                onClickLabel = tile.label,
                                onClick = { sheet.dismiss(tile.onClick) }
                            ).padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                Modifier.size(52.dp).clip(RoundedCornerShape(14.dp))
                                    .background(c.surfaceSoft),
                                contentAlignment = Alignment.Center
                            ) {
                                // A danger tile uses the danger colour for both its icon and its
                                // label.
                                val tint = if (tile.danger) c.danger
                                                   else c.text
                                ImIcon(tile.icon, tint, 24.dp)
                            }
                            Text(
                                tile.label,
                                modifier = Modifier.padding(top = 6.dp),
                                color = if (tile.danger) c.danger else c.text2,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = ImType.caption)
                        }
                    }
                    // For example, ten cells chunk into 4, 4 and 2, so the last row gets two
                    // spacers and its tiles stay a quarter wide instead of stretching to half.
                    for (i in 0 until 4 - chunk.size) Spacer(Modifier.weight(1f))
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(8.dp).background(c.surfaceSoft))
        Box(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable {
                // Passing null closes the sheet without running any action.
                sheet.dismiss(null)
            },
            contentAlignment = Alignment.Center
        ) {
            Text("取消", color = c.text, style = ImType.panel)
        }
    }
}
