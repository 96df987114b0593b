/*
 * The attendees of a calendar event (route calendar/event/{id}/attendees): the organizer first,
 * then the others grouped by their answer (接受, 待定, 拒绝, 未回复); a tap opens the person.
 */
package im.app.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.app.AccountSession
import im.app.ui.components.Avatar
import im.app.ui.components.BandHeader
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.RowDivider
import im.app.ui.components.SecondaryAppBar
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.CalendarAttendee

@Composable
fun CalendarAttendeesScreen(account: AccountSession, eventId: Long, onBack: () -> Unit, onOpenUser: (Long) -> Unit) {
    val c = LocalImColors.current
    // remember(account) keeps one flow per account across recompositions. The null start value
    // means the events are not loaded yet.
    val events by remember(account) { account.db.calendar.observeAll() }.collectAsStateWithLifecycle(null)
    val users by account.users.collectAsStateWithLifecycle()
    // This stays null while loading and also when no event has this id. Either way, the loading
    // state shows.
    val event = events?.firstOrNull { it.eventId == eventId }
    // Keyed on the event id, so it runs once with null at the start and again when the event
    // appears.
    LaunchedEffect(event?.eventId) { ensureCalendarAttendees(event, account) }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        val attendees = event?.attendees.orEmpty()
        // The count covers every attendee in the list, including the organizer if the list holds
        // them.
        SecondaryAppBar("参与人（${attendees.size}）", onBack)
        if (event == null) {
            LoadingState()
            return@Column
        }
        // Groups come in the fixed order accepted (1), tentative (3), declined (2), no reply (0).
        // The organizer is left out of all of them. An rsvp outside these four values is shown
        // nowhere, and empty groups are dropped.
        val groups = listOf(1 to "接受", 3 to "待定", 2 to "拒绝", 0 to "未回复").map { (rsvp, label) ->
            label to attendees.filter { it.rsvp == rsvp && it.userId != event.organizerId }
        }.filter { it.second.isNotEmpty() }
        LazyColumn(Modifier.fillMaxSize()) {
            // The organizer row always comes first, even if the organizer is missing from
            // attendees. Its name is "" until the user is known.
            item(key = "organizer") {
                BandHeader("发起人")
                AttendeeRow(event.organizerId, users[event.organizerId]?.name ?: "", true, onOpenUser)
            }
            for ((label, list) in groups) {
                // Header keys are strings prefixed h:, while row keys are userIds. Keys must be
                // unique across the whole list, so a userId appearing twice in a group would
                // clash.
                item(key = "h:$label") { BandHeader("$label（${list.size}）") }
                items(list, key = { it.userId }) { a: CalendarAttendee ->
                    AttendeeRow(a.userId, users[a.userId]?.name ?: "", false, onOpenUser)
                }
            }
        }
    }
}

@Composable
private fun AttendeeRow(userId: Long, name: String, organizer: Boolean, onOpenUser: (Long) -> Unit) {
    val c = LocalImColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable { onOpenUser(userId) }.padding(horizontal = PAGE_GUTTER),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(name, userId, PERSON_AVATAR)
        Spacer(Modifier.width(12.dp))
        Text(name, Modifier.weight(1f), color = c.text, style = ImType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Only the organizer row gets the tag.
        if (organizer) organizerTag()
    }
    // Every row, including the last, is followed by a divider.
    RowDivider()
}
