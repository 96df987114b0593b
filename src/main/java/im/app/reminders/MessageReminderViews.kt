/*
 * Lists the pending message reminders of the account; on entering composition, and whenever
 * account changes, it reloads the account's reminders and reschedules their alarms.
 */
package im.app.reminders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.EmptyState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.RowDivider
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SmallButton
import im.app.ui.components.rememberMinuteNow
import im.app.ui.components.stretchOverscroll
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.MessageReminders
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun MessageRemindersScreen(account: AccountSession, onBack: () -> Unit, onOpen: (Long, Long) -> Unit) {
  // Load persisted reminders and schedule their alarms when the screen is shown.
  LaunchedEffect(account) { account.messageReminders.loadAndSchedule() }
  val c = LocalImColors.current
  val all by account.messageReminders.items.collectAsStateWithLifecycle()
  val now = rememberMinuteNow()
  val pending = MessageReminders.pending(now, all)
  Column(Modifier.fillMaxSize().background(c.surface)) {
    SecondaryAppBar("消息提醒", onBack)
    if (pending.isEmpty()) {
      EmptyState(R.drawable.ic_notifications, "没有待提醒的消息")
    } else {
      LazyColumn(Modifier.fillMaxSize().stretchOverscroll()) {
        items(pending, key = { "${it.cid}:${it.seq}" }) { r ->
          Row(
            Modifier.fillMaxWidth().clickable { onOpen(r.cid, r.seq) }.padding(horizontal = PAGE_GUTTER, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Column(Modifier.weight(1f)) {
              Text(r.convName, color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
              Text(r.line, Modifier.padding(top = 2.dp), color = c.text3, style = ImType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
              Text(
                SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(r.at)),
                Modifier.padding(top = 4.dp),
                color = c.text4,
                style = ImType.meta,
              )
            }
            SmallButton("取消提醒") { account.messageReminders.remove(r.cid, r.seq) }
          }
          RowDivider()
        }
      }
    }
  }
}
