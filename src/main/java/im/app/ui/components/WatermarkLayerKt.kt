/*
 * Draws a faint, tilted text watermark repeated over an area, and supplies that text through a
 * composition local so popups can draw the same mark. WatermarkLayer reads its bounds with
 * BoxWithConstraints, works out a grid of fixed cells and places one rotated single-line label in
 * each. PopupWatermark reads LocalWatermarkText and passes it in with system-bar padding.
 */
package im.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import im.app.ui.theme.LocalImColors
import im.app.ui.theme.fixedSp

// Tiles the text in 132x116 dp cells, rotated, across the whole available area.
@Composable
public fun WatermarkLayer(text: String, modifier: Modifier = Modifier, bold: Boolean = false) {
    // Empty text returns before any layout is emitted, so the layer adds nothing to the tree.
    if (text.isEmpty()) {
        return
    }
    // Bold swaps the theme's watermark color for onInk at 6% alpha.
    val wmColor = if (bold) { LocalImColors.current.onInk.copy(alpha = 0.06f) } else { LocalImColors.current.wm }
    val wmStyle = TextStyle(fontSize = fixedSp(13.0f), fontWeight = FontWeight(650))
    BoxWithConstraints(modifier = modifier.fillMaxSize().clipToBounds()) {
        // Partial cells are rounded up so the grid always covers the edge, e.g. a 360 dp width
        // gives 360 / 132 = 2.73, so 3 columns. A zero width gives no columns.
        val columns = if (maxWidth.value > 0.0f) { Math.ceil((maxWidth.value / 132).toDouble()).toInt() } else { 0 }
        val rows = if (maxHeight.value > 0.0f) { Math.ceil((maxHeight.value / 116).toDouble()).toInt() } else { 0 }
        // Passing unbounded = true lets the grid grow past the box, and the clipToBounds above
        // trims the overflow.
        Column(modifier = Modifier.wrapContentSize(Alignment.TopStart, true)) {
            for (wmRow in 0 until rows) {
                Row(modifier = Modifier) {
                    for (wmColumn in 0 until columns) {
                        // requiredSize keeps every cell at 132x116 even when a row runs past the
                        // incoming constraints, so the cells stay aligned.
                        Box(modifier = Modifier.requiredSize(132.dp, 116.dp), contentAlignment = Alignment.Center) {
                            Text(
                                modifier = Modifier.rotate(-15.0f),
                                text = text,
                                color = wmColor,
                                softWrap = false,
                                maxLines = 1,
                                style = wmStyle
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
public fun PopupWatermark() {
    WatermarkLayer(text = (LocalWatermarkText.current), modifier = Modifier.systemBarsPadding())
}

/**
 * The default is an empty string, so PopupWatermark draws nothing until a provider sets the text.
 */
public val LocalWatermarkText: ProvidableCompositionLocal<String> =
    compositionLocalOf(defaultFactory = { "" })
