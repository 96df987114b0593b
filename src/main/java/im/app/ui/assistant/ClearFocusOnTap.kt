package im.app.ui.assistant

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

// A short tap that stays within touch slop clears focus and hides the keyboard
suspend fun PointerInputScope.clearFocusOnTap(focus: FocusManager, keyboard: SoftwareKeyboardController?, focusedNow: MutableState<Boolean>) { awaitEachGesture { val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial); val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation(pass = PointerEventPass.Initial) }; if (up != null && (up.position - down.position).getDistance() < viewConfiguration.touchSlop) { if (focusedNow.value) up.consume(); focus.clearFocus(); keyboard?.hide() } } }
