/*
 * Flips controls visibility on every detected tap; detectTapGestures keeps listening until its
 * coroutine is cancelled.
 */
package im.app.ui.media

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// 点按切换控件显隐
internal suspend fun PointerInputScope.ToggleControlsOnTap(controls: MutableState<Boolean>) = detectTapGestures {
    controls.value = !controls.value
}
