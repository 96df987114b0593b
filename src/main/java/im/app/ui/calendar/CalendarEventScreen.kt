/*
 * One calendar event (route calendar/event/{id}): title, time, place, the linked meeting, the
 * attendees (a summary that opens the attendee list), the reminders and the notes. An attendee
 * answers 接受 / 待定 / 拒绝; the organizer edits or cancels it. An event missing locally is fetched
 * once; an event that disappears while open closes the page.
 */
package im.app.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jk.im.R
import im.app.AccountSession
import im.app.ui.components.AskDialog
import im.app.ui.components.Avatar
import im.app.ui.components.EmptyState
import im.app.ui.components.ImIcon
import im.app.ui.components.LoadingState
import im.app.ui.components.PAGE_GUTTER
import im.app.ui.components.PERSON_AVATAR
import im.app.ui.components.PersonRow
import im.app.ui.components.RowDivider
import im.app.ui.components.SecondaryAppBar
import im.app.ui.components.SecondaryButton
import im.app.ui.components.TitleBarTextButton
import im.app.ui.components.rememberMinuteNow
import im.app.ui.theme.ImType
import im.app.ui.theme.LocalImColors
import im.core.model.ApiException
import im.core.model.CalendarEvent
import im.core.presentation.CalendarTime
import im.core.protocol.ServerMeeting
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/** The text style of the event's information lines. */
internal val InfoBody = ImType.body

/**
 * Reads the event from the observed calendar list on each recomposition, so edits, answer changes
 * and removal show up without a local copy. The helper calls below write only into the remembered
 * states they are handed, and the page branches on those states.
 */
@Composable
fun CalendarEventScreen(
    account: AccountSession,
    eventId: Long,
    onBack: () -> Unit,
    edit: (Long) -> Unit,
    openUser: (Long) -> Unit,
    openChat: (Long) -> Unit,
    openUrl: (String) -> Unit,
    openAttendees: (Long) -> Unit = {},
) {
    val c = LocalImColors.current
    val now = rememberMinuteNow()
    // Starting from null rather than an empty list lets the page tell a list that has not arrived
    // yet from one that lacks this event. The flow is rebuilt only when the account changes.
    val allNow by remember(account) { account.db.calendar.observeAll() }.collectAsStateWithLifecycle(null)
    val users by account.users.collectAsStateWithLifecycle()
    // Refreshed on every recomposition, so the load helper reads the latest list through the state
    // rather than a captured value.
    val all = remember { mutableStateOf<List<CalendarEvent>?>(null) }
    all.value = allNow
    // Null both while the list is still loading and when the event is absent from it.
    val event = allNow?.firstOrNull { it.eventId == eventId }
    val seen = remember { mutableStateOf(false) }
    val leaving = remember { mutableStateOf(false) }
    // Stays null until a fetch is tried. fetchFailed is likewise null until a fetch fails and true
    // after a failure.
    val fetched = remember { mutableStateOf<Boolean?>(null) }
    val fetchFailed = remember { mutableStateOf<Boolean?>(null) }
    val liveMeeting = remember { mutableStateOf<ServerMeeting?>(null) }
    // 0 means no answer is in flight; any other value is the code being sent.
    val pendingRsvp = remember { mutableIntStateOf(0) }
    // Set before the cancel request starts, so a second confirm tap cannot start another.
    val busy = remember { mutableStateOf(false) }
    val showCancel = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Re-runs whenever the list or this event changes. The missing-event load is tried before the
    // seen/leave check.
    LaunchedEffect(allNow, event) {
        loadCalendarEventIfMissing(event, all, seen, fetched, account, eventId, onBack, fetchFailed)
        updateSeenAndLeave(event, onBack, seen, leaving)
    }
    // Keyed by the id rather than the event, so updates to the event's fields do not restart it.
    LaunchedEffect(event?.eventId) { ensureCalendarAttendees(event, account) }
    // Restarts only when the meeting flag flips. Nothing is loaded while the event is null.
    LaunchedEffect(event?.meeting) { if (event != null) loadCalendarMeeting(event.meeting, account, eventId, liveMeeting) }
    // False while the event is null, so the organizer controls stay hidden until it loads.
    val organizer = event != null && event.organizerId == account.userId
    Column(Modifier.fillMaxSize().background(c.surface)) {
        SecondaryAppBar("日程详情", onBack, actions = {
            if (organizer && !leaving.value) TitleBarTextButton("编辑") { edit(eventId) }
        })
        // The failure view needs both no event and a recorded failure; with no failure yet the
        // page shows loading. Once the event arrives it is shown, even if an earlier fetch failed.
        when {
            // The retry runs in the composition scope, so leaving the page cancels it.
            event == null && fetchFailed.value == true -> EmptyState(
                R.drawable.ic_cloud_off, "加载失败", actionLabel = "重试",
                onAction = { scope.launch { retryCalendarEventLoad(account, eventId, onBack, fetchFailed, fetched) } },
            )
            event == null -> LoadingState()
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PAGE_GUTTER)) {
                EventTitle(event, c)
                // now ticks each minute, so the range text can change while the page is open.
                Text(CalendarTime.rangeText(event, now), Modifier.padding(top = 8.dp), color = c.text2, style = InfoBody)
                event.location?.let { place ->
                    InfoRow(R.drawable.ic_location_on) {
                        Column {
                            Text(place.name, color = c.text, style = InfoBody)
                            // The address line is left out when the address is empty.
                            if (place.address.isNotEmpty()) Text(place.address, color = c.text4, style = ImType.meta)
                        }
                    }
                }
                if (event.meeting) {
                    InfoRow(R.drawable.ic_groups) {
                        // While a live meeting is known, its title replaces the plain label.
                        Text(liveMeeting.value?.let { "会议进行中：${it.title}" } ?: "视频会议", color = c.text, style = InfoBody)
                    }
                }
                // The whole row is the tap target. With the default openAttendees, a tap does
                // nothing.
                InfoRow(R.drawable.ic_person, Modifier.clickable { openAttendees(eventId) }) { AttendeeSummaryRow(event, c) }
                InfoRow(R.drawable.ic_notifications) { ReminderSummary(event, c) }
                if (event.notes.isNotEmpty()) InfoRow(R.drawable.ic_notes) { NotesBlock(event, openUrl, c) }
                // An organizer not yet in the users map is shown with an empty name.
                val organizerName = users[event.organizerId]?.name ?: ""
                // The message button is offered only to non-organizers. Cancellation is rethrown
                // so leaving the page stops opening the chat; any other error only shows a toast.
                PersonRow(
                    organizerName, { Avatar(organizerName, event.organizerId, PERSON_AVATAR) }, Modifier.padding(top = 12.dp),
                    badge = { Row { organizerTag() } },
                    trailing = if (organizer) null else {
                        { TitleBarTextButton("发消息") { scope.launch { try { openChat(account.openSingleChat(event.organizerId)) } catch (e: CancellationException) { throw e } catch (e: Exception) { im.app.ui.components.Toasts.show("打开会话失败") } } } }
                    },
                ) { openUser(event.organizerId) }
                RowDivider()
                if (!organizer && !leaving.value) {
                    Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Answer codes are 1 accept, 3 tentative and 2 decline. They are listed in
                        // display order, not code order.
                        for ((rsvp, label) in listOf(1 to "接受", 3 to "待定", 2 to "拒绝")) {
                            SecondaryButton(
                                if (event.myRsvp == rsvp) "✓ $label" else label,
                                {
                                    // A tap is ignored while another answer is in flight, or when
                                    // it repeats the current answer.
                                    if (pendingRsvp.intValue == 0 && event.myRsvp != rsvp) {
                                        // Set before launching, so a second tap in the same frame
                                        // already sees a pending answer. The buttons' last
                                        // argument is false while an answer is pending.
                                        pendingRsvp.intValue = rsvp
                                        scope.launch { CalendarRsvpAction(account, event, rsvp, pendingRsvp) }
                                    }
                                },
                                Modifier.weight(1f), 40.dp, pendingRsvp.intValue == 0,
                            )
                        }
                    }
                }
                // Cancelling is offered only to the organizer, and is hidden once the page is
                // leaving.
                if (organizer && !leaving.value) {
                    SecondaryButton("取消日程", { showCancel.value = true }, Modifier.fillMaxWidth().padding(top = 20.dp))
                }
            }
        }
    }
    // The dialog stays up until showCancel is cleared, either by its dismiss action or by the
    // cancel helper it is handed.
    if (showCancel.value) {
        AskDialog(
            "取消日程", "取消后参与人会收到通知", "确定",
            {
                // busy is set synchronously before launching, so rapid confirm taps start only one
                // request.
                if (!busy.value) {
                    busy.value = true
                    scope.launch { cancelCalendarEvent(account, eventId, busy, showCancel, leaving) }
                }
            },
            { showCancel.value = false },
            danger = true,
        )
    }
}

/**
 * The icon is top-aligned so it lines up with the first line of multi-line content; the content
 * takes the remaining width.
 */
@Composable
internal fun InfoRow(icon: Int, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = LocalImColors.current
    Row(modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
        ImIcon(icon, c.text4, 20.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) { content() }
    }
}

/** 「提前 15 分钟」, 「提前 1 小时」, 「提前 1 天」; negative minutes count from the day's start (all-day events). */
internal fun reminderLabel(minutes: Int): String = when {
    minutes == 0 -> "开始时"
    // A negative value gives a clock time on the day. For example, -570 gives 570/60 = 9 and
    // 570%60 = 30, which reads 当天 09:30.
    minutes < 0 -> "当天 %02d:%02d".format(-minutes / 60, -minutes % 60)
    // Days are tested before hours because every whole day is also a whole number of hours: 1440
    // reads 提前 1 天, not 24 小时. 900 is not a whole day, so the next case turns it into 提前 15 小时.
    minutes % 1440 == 0 -> "提前 ${minutes / 1440} 天"
    // 60 reads 提前 1 小时. 90 fails both checks and reads 提前 90 分钟.
    minutes % 60 == 0 -> "提前 ${minutes / 60} 小时"
    else -> "提前 $minutes 分钟"
}

/** Adds 「count label」 to [parts] when [count] is positive. */
internal fun attendeeSummaryAdd(count: Int, label: String, parts: MutableList<String>) {
    // A zero or negative count adds nothing, so empty groups drop out of the summary.
    if (count > 0) parts.add("$count 人$label")
}

/**
 * Fetches the event from the server into the calendar (fetched true); an event that is gone leaves
 * the page with its notice, other failures set fetchFailed.
 */
internal suspend fun loadCalendarEvent(
    session: AccountSession,
    eventId: Long,
    onBack: () -> Unit,
    fetchFailed: MutableState<Boolean?>,
    fetched: MutableState<Boolean?>,
) {
    // Clearing the failure first makes the page fall back to its loading view during a retry.
    fetchFailed.value = null
    try {
        // The fetched server event is handed to overwrite inside guarded for this id. Nothing is
        // returned to the caller.
        session.calendar.guarded(eventId) {
            session.calendar.overwrite(session.calendar.api.http.get("/calendar/events/$eventId", im.core.protocol.ServerCalendarEvent.serializer()))
        }
        // Set only after overwrite completes without throwing.
        fetched.value = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        fetched.value = false
        // Code 10000 is treated as the event being gone: a toast appears, then the page closes,
        // with no failure view.
        if (e.code == 10000) {
            im.app.ui.components.Toasts.show("日程已取消或你已不在其中")
            onBack()
        } else {
            fetchFailed.value = true
        }
    } catch (e: Exception) {
        fetchFailed.value = true
    }
}
