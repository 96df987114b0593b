package im.app.ui.conversations

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// Suspend block that moves focus to the given requester.
internal fun FocusRequestEffect(requester: FocusRequester): suspend CoroutineScope.() -> Unit = {
  requester.requestFocus()
}
