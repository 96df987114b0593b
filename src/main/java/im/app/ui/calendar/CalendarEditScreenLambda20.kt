/*
 * Renders DateTimeSheet from the captured label text, starting millis, all-day flag and dismiss
 * and confirm callbacks whenever it is invoked during composition.
 */
package im.app.ui.calendar

import androidx.compose.runtime.Composable

internal class CalendarEditScreenLambda20(
    private val text: String,
    private val millis: Long,
    private val allDay: Boolean,
    private val onDismiss: () -> Unit,
    private val onConfirm: (Long) -> Unit,
) {
  @Composable
  operator fun invoke() {
    DateTimeSheet(text, millis, allDay, onDismiss, onConfirm)
  }
}
