/*
 * The announcements entry as a row of the message list, drawn like a conversation row: the round
 * announcement mark, the list's title and the time, the latest announcement's title, the mute mark
 * and the unread count. A tap opens the list, a long press the entry's actions.
 */
package im.app.ui.announce

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jk.im.R
import im.app.ui.components.ImIcon
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.UnreadBadge
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.presentation.Badge

/**
 * Draws the announcement entry as one message-list row. The caller formats the time, or passes
 * null to leave it out, and decides what a tap and a long press do. The title's weight and the
 * badge follow entry.unread; the bell mark follows entry.muted.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AnnouncementEntryRow(entry: AnnouncementEntry, time: String?, onOpen: () -> Unit, onAction: () -> Unit) {
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth()
            .background(c.surface)
            .combinedClickable(onLongClick = onAction, onClick = onOpen)
            .heightIn(min = 68.dp)
            .padding(horizontal = PAGE_GUTTER, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AnnouncementIcon(PERSON_AVATAR)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The bold unread style is used as soon as at least one announcement is unread.
                Text(
                    "公告",
                    Modifier.weight(1f),
                    color = c.text,
                    style = if (entry.unread > 0) ImType.rowTitleUnread else ImType.rowTitle,
                    maxLines = 1,
                )
                // When time is null nothing is drawn here, so the weighted title takes the whole
                // width.
                if (time != null) Text(time, color = c.text4, style = ImType.meta)
            }
            Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    entry.latest.title,
                    Modifier.weight(1f),
                    color = c.text3,
                    style = ImType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The mute mark comes before the badge, so a muted entry with unread items shows
                // both.
                if (entry.muted) ImIcon(R.drawable.ic_notifications, c.text5, 14.dp, Modifier.padding(start = 4.dp))
                if (entry.unread > 0) {
                    Spacer(Modifier.width(6.dp))
                    // Counts above 99 are capped: 150 shows "99+", while 7 shows "7". The muted
                    // flag goes to UnreadBadge with the count, and the spacer is only added when
                    // the badge is drawn.
                    UnreadBadge(Badge.Count(if (entry.unread > 99) "99+" else entry.unread.toString()), entry.muted)
                }
            }
        }
    }
}
