/*
 * Wraps a fixed 40 dp colour tile for an icon and colour as composable content for an entry row.
 */
package im.app.ui.contacts

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import im.app.ui.components.ColorTile

private class EntryRowIconContent(private val icon: Int, private val color: Color) : @Composable () -> Unit {
  @Composable override fun invoke() {
    ColorTile(icon, color, 40.dp)
  }
}
