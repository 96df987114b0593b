/*
 * Waits for the current press to end and records whether it ended with a lift and that the wait
 * returned.
 */
package im.app.ui.media

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.detectTap(tapped: Ref.BooleanRef, finished: Ref.BooleanRef) {
  // A null result means the press was cancelled, so tapped stays false.
  tapped.element = waitForUpOrCancellation(PointerEventPass.Main) != null
  finished.element = true
}
