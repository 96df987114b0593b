/*
 * Splits one pointer press into a tap or a hold by timing it, then calls the matching callback
 * read from state at that moment.
 */
package im.app.ui.media

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.jvm.internal.Ref

/**
 * A press released within 300 ms calls [tap]; a longer press calls [hold],
 * then [release] once no pointer is pressed any more.
 */
internal suspend fun AwaitPointerEventScope.recordShutterGesture(
  busy: MutableState<Boolean>,
  tap: MutableState<() -> Unit>,
  hold: MutableState<() -> Unit>,
  release: MutableState<() -> Unit>,
) {
  awaitFirstDown()
  // While busy, the press is ignored and the gesture ends without any callback.
  if (busy.value) return
  val tapped = Ref.BooleanRef()
  val finished = Ref.BooleanRef()
  // If the timeout cancels detectTap first, its last line never runs, so finished stays false.
  withTimeoutOrNull(300L) { detectTap(tapped, finished) }
  // A press that finished in time but was cancelled has tapped false and calls nothing.
  if (finished.element) {
    if (tapped.element) tap.value.invoke()
    return
  }

  hold.value.invoke()
  while (true) {
    val event = awaitPointerEvent(PointerEventPass.Main)
    // Consuming every change keeps other handlers from acting on the held press.
    event.changes.forEach(PointerInputChange::consume)
    if (event.changes.none { it.pressed }) break
  }
  release.value.invoke()
}
