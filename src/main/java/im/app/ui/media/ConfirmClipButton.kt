/*
 * Holds the small buttons for the camera and clip screens, each a thin wrapper that forwards one
 * callback to a shared button component.
 */
package im.app.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jk.im.R

import im.app.ui.components.IconButton48
import im.app.ui.components.TitleBarTextButton
import im.app.ui.components.TopBarButton
import im.app.ui.theme.ImType

/**
 * A 48 dp close icon button that calls onCancel.
 */
@Composable
private fun CameraCloseButton(
  onCancel: () -> Unit,
) {
  IconButton48(R.drawable.ic_close, onClick = onCancel, contentDescription = "\u5173\u95ed")
}

/**
 * A title-bar text button that runs onCancel when clicked.
 */
@Composable
private fun FeedbackButton(
  onCancel: () -> Unit,
) {
  TitleBarTextButton("\u6211\u7684\u53cd\u9988", onCancel)
}

/**
 * A top-bar button, always enabled and padded 12 dp at its end, whose click runs onCancel.
 */
@Composable
private fun AddFriendButton(
  onCancel: () -> Unit,
) {
  TopBarButton(
    label = "\u6dfb\u52a0\u597d\u53cb",
    modifier = Modifier.padding(end = 12.dp),
    enabled = true,
    onClick = onCancel,
  )
}

/**
 * A 36 dp tall dark button labelled confirmText that calls onUse.
 */
@Composable
internal fun ConfirmClipButton(
  confirmText: String,
  onUse: () -> Unit,
) {
  DarkConfirmButton(text = confirmText, modifier = Modifier.height(36.dp), onClick = onUse)
}

/**
 * White text in the input style, clipped to 8 dp rounded corners so the click ripple matches, that
 * calls onRetake.
 */
@Composable
internal fun CameraReplaceCaptureButton(
  onRetake: () -> Unit,
) {
  Text(
    text = "\u91cd\u62cd", modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onRetake)
      .padding(horizontal = 12.dp, vertical = 10.dp), color = Color.White, style = ImType.input,
  )
}
