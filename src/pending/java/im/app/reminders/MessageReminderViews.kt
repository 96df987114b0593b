/*
 * Shows nothing; on entering composition, and whenever account changes, it reloads the account's
 * reminders and reschedules their alarms.
 */
package im.app.reminders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import im.app.AccountSession

@Composable
fun MessageRemindersScreen(account: AccountSession) {
  // Load persisted reminders and schedule their alarms when the screen is shown.
  LaunchedEffect(account) { account.messageReminders.loadAndSchedule() }
}
