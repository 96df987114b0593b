/*
 * Draws a 32 dp bar button with the expand-more icon that calls onCancel when pressed.
 */
package im.app.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.jk.im.R

@Composable
private fun CameraPageButton(
  onCancel: () -> Unit,
) {
  BarIconButton(R.drawable.ic_expand_more, "\u6536\u8d77", size = 32.dp, onClick = onCancel)
}
