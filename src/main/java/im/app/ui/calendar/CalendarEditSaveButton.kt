/*
 * Draws the top-bar save button. Its label and enabled state come from vm.saving and the draft
 * title. The click handler is a GroupQrScreensSyntheticLambda9 built from the same event, account,
 * model, draft and callbacks.
 */
package im.app.ui.calendar

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.app.AccountSession
import im.app.ui.components.TopBarButton
import im.core.presentation.CalendarDraft

internal class CalendarEditSaveButton(
    private val vm: CalendarEditViewModel,
    private val draft: CalendarDraft,
    private val eventId: Long,
    private val account: AccountSession,
    private val onSaved: (Long) -> Unit,
    private val onGone: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    val label = if (vm.saving) "保存中" else "完成"
    // A blank title or a save in progress disables the button.
    val enabled = draft.title.isNotBlank() && !vm.saving
    // Every captured value is a key, so a changed draft rebuilds the handler instead of saving a
    // stale copy.
    val scope = rememberCoroutineScope()
    val onClick = remember(eventId, draft, vm, account, onSaved, onGone) {
      { submitCalendarEdit(eventId, account, vm, draft, onGone, onSaved, scope) }
    }
    TopBarButton(label, enabled, Modifier.padding(end = 12.dp), onClick)
  }
}
