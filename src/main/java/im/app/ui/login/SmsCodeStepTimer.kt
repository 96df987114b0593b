/*
 * Runs as a suspend block that requests focus once, then writes the current time into a shared
 * state every 500 ms; the loop ends only when its coroutine is cancelled.
 */
package im.app.ui.login

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class SmsCodeStepTimer (private val focus: FocusRequester, private val now: MutableLongState) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke (p1: CoroutineScope) {
    focus.requestFocus()
    while (true) {
      now.longValue = System.currentTimeMillis()
      delay(500L)
    }
  }
}
