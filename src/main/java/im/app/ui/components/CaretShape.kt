/*
 * Builds a Compose outline of a rounded box whose top edge has a triangular caret pointing up. The
 * box body starts one caret height below the top, and the path is traced clockwise from the
 * top-left corner.
 */
package im.app.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * fromRight is the caret tip's distance in pixels from the right edge.
 */
data class CaretShape(val fromRight: Int) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val caretHeight = with (density) { CARET_HEIGHT.dp.toPx() }
        val caretWidth = with (density) { CARET_WIDTH.dp.toPx() }
        val halfCaretWidth = caretWidth / 2
        val menuRadius = with (density) { MENU_RADIUS.dp.toPx() }
        // Keeps the tip clear of both top corners. With width 200, radius 8, half width 6 and
        // fromRight 190, the tip at 10 is raised to 14. On a very narrow box the upper bound falls
        // back to the lower one, so coerceIn never gets max below min.
        val caretTipX = (size.width - fromRight).coerceIn(
            menuRadius + halfCaretWidth,
            (size.width - menuRadius - halfCaretWidth).takeIf { it >= menuRadius + halfCaretWidth }
                ?: (menuRadius + halfCaretWidth)
        )
        val path = Path().apply {
            moveTo(menuRadius, caretHeight) // left-top after rounded corner
            lineTo(caretTipX - halfCaretWidth, caretHeight) // before caret
            lineTo(caretTipX, 0f) // caret tip
            lineTo(caretTipX + halfCaretWidth, caretHeight) // after caret
            lineTo(size.width - menuRadius, caretHeight) // right-top before rounded corner
            // Each arc sweeps 90 degrees and, with forceMoveTo false, joins the current point.
            arcTo(Rect(size.width - menuRadius * 2, caretHeight, size.width, caretHeight + menuRadius * 2), -90f, 90f, false) // top right rounded corner
            lineTo(size.width, size.height - menuRadius) // right bottom before rounded corner
            arcTo(
                Rect(size.width - menuRadius * 2, size.height - menuRadius * 2, size.width, size.height),
                0f, 90f, false
            ) // bottom right rounded corner
            lineTo(menuRadius, size.height) // left bottom before rounding corner
            arcTo(Rect(0f, size.height - menuRadius * 2, menuRadius * 2, size.height), 90f, 90f, false) // bottom left rounded corner
            lineTo(0f, caretHeight + menuRadius) // left-top before rounding corner
            arcTo(Rect(0f, caretHeight, menuRadius * 2, caretHeight + menuRadius * 2), 180f, 90f, false) // top left rounded corner
            close()
        }
        // A generic outline is used because the path is not a plain rectangle.
        return Outline.Generic(path)
    }
}
