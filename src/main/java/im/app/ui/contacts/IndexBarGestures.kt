/*
 * Runs letter tracking again for every new gesture on the index bar, so each touch reports letters
 * and then null.
 */
package im.app.ui.contacts

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.trackIndexBarGestures(callback: MutableState<(Char?) -> Unit>) =
  awaitEachGesture { trackLetterDrag(callback) }
