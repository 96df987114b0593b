/*
 * Bundles many small UI callbacks into one Function0 whose invoke picks a branch by caseId and
 * casts the two captured values to the types that branch needs. Each branch either reads or writes
 * Compose state, passes an id or object to a captured callback, or drives the call, meeting,
 * location-share, assistant or calendar components. Nothing is kept between calls except the
 * captured values, so an instance runs the same branch every time. If a captured value has a
 * different runtime type than its branch expects, invoke throws ClassCastException.
 */
@file:Suppress("UNCHECKED_CAST")

package im.app

import android.graphics.ImageDecoder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import coil3.fetch.Fetcher
import coil3.gif.AnimatedImageDecoder
import im.app.call.CallManager
import im.app.locshare.LocationShareManager
import im.app.meeting.MeetingManager
import im.app.ui.assistant.AssistantPageNav
import im.app.ui.assistant.AssistantViewModel
import im.app.ui.calendar.CalendarEditViewModel
import im.app.ui.components.AvatarNavigator
import im.app.ui.components.Toasts
import im.app.ui.meeting.MeetingEntry
import im.core.model.Announcement
import im.core.model.CalendarEvent
import im.core.model.CalendarLocation
import im.core.model.User
import im.core.presentation.AssistantMemoryUi
import im.core.presentation.CalendarDraft
import im.core.presentation.CalendarMeetings
import im.core.presentation.Calendars
import im.core.presentation.MessageReminder
import im.core.presentation.Place
import im.core.protocol.AssistantCite
import im.core.protocol.AssistantMemory
import im.core.protocol.AssistantMemoryChange
import im.core.protocol.AssistantSession
import im.core.protocol.AssistantStep
import im.core.protocol.AssistantTask
import im.core.protocol.LocationShare
import im.core.protocol.ServerCall
import java.nio.Buffer
import java.nio.ByteBuffer
import java.time.LocalTime
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import kotlin.reflect.KClass

/** Runs one of several merged no-argument lambdas, chosen by [caseId], over two captured values. */
@OptIn(ExperimentalMaterial3Api::class)
class MainActivityKtExternalSyntheticLambda19(
    val caseId: Int,
    val first: Any?,
    val second: Any?,
) : Function0<Any?> {

    /**
     * Takes its arguments in a different order and passes them to the primary constructor as
     * caseId, first, second.
     */
    constructor(second: Any?, flag: Boolean, first: Any?, caseId: Int) : this(caseId, first, second)

    override fun invoke(): Any? {
        return when (caseId) {
            // Looks up the session user's id in the user map held by the state, and gives null
            // when the map has no entry for it.
            0 -> ((first as MutableState<*>).value as Map<*, *>)[(second as AccountSession).userId] as User?
            1 -> listOf(Pair(first as Fetcher.Factory<*>, second as KClass<*>))
            2 -> {
                val flagRef = second as Ref.BooleanRef
                val decoder = first as AnimatedImageDecoder
                // The decoder's own decode does the source wrapping, the direct-buffer copy and the
                // decodeDrawable listener; the flag records whether the image was sampled.
                val result = runBlocking { decoder.decode() }
                flagRef.element = result.isSampled
                result.image
            }
            3 -> {
                val participants = (second as CallManager.Ui).participants
                // Only participants who are ringing or joined count toward the limit.
                val active = participants.count { it.state == "ringing" || it.state == "joined" }
                // The picker opens only while fewer than 9 participants are active: with 8 active
                // there is one free slot and the flag becomes true, while with 9 the free count
                // clamps to 0 and a toast is shown instead.
                if ((9 - active).coerceAtLeast(0) > 0) {
                    (first as MutableState<Boolean>).value = true
                } else {
                    Toasts.show("通话最多 9 人")
                }
                Unit
            }
            4 -> {
                (first as CallManager).switchMedia(second as String)
                Unit
            }
            5 -> {
                (first as (Any?) -> Any?)(second as List<*>)
                Unit
            }
            6 -> {
                (first as (Any?) -> Any?)(second as ServerCall)
                Unit
            }
            7 -> {
                (first as MutableState<Boolean>).value = false
                val manager = second as LocationShareManager
                // Nothing happens unless a location share is active.
                val active = manager._active.value as LocationShareManager.Active?
                if (active != null) {
                    // Local sharing stops first, then the user is removed from the local board
                    // entry, and only after that is the server told to leave, so the board stops
                    // showing the user right away.
                    manager.stopLocal(null)
                    val board = manager._board.value as Map<*, *>
                    val share = active.share
                    val cid = share.cid
                    val current = board[cid] as LocationShare?
                    if (current != null) {
                        // Removes only the current user's entry: if the members are A, self and B,
                        // the board keeps A and B.
                        val remaining = current.members.filter { it.userId != manager.selfId }
                        manager.putBoard(cid, current.copy(members = remaining))
                    }
                    manager.leaveRemote(share.shareId)
                }
                Unit
            }
            8 -> {
                (first as MutableState<Boolean>).value = false
                (second as MeetingManager).leave()
                Unit
            }
            9 -> {
                (first as MeetingEntry).joinById.invoke((second as MeetingManager.Ui).meetingId)
                Unit
            }
            10 -> {
                val state = (first as MeetingManager)._state
                val value = state.value
                // A LOST meeting state is cleared before the callback runs, so that whatever the
                // callback opens does not start from the lost phase.
                if (value?.phase == MeetingManager.Phase.LOST) {
                    state.value = null
                }
                (second as () -> Any?)()
                Unit
            }
            11 -> {
                val messageReminders = (second as AccountSession).messageReminders
                val reminder = first as MessageReminder
                // A reminder is identified by its conversation id together with its sequence
                // number.
                messageReminders.remove(reminder.cid, reminder.seq)
                Unit
            }
            12 -> {
                (first as AvatarNavigator).view.invoke((second as Announcement).coverUrl)
                Unit
            }
            13 -> {
                (first as (Any?) -> Any?)((second as AssistantMemoryChange).sessionId)
                Unit
            }
            14 -> {
                val category = AssistantMemoryUi.category(second as AssistantMemory)
                // The initial tab is the position of the memory's category in the list, and
                // indexOf gives -1 when the category is not in it.
                mutableIntStateOf((first as ArrayList<*>).indexOf(category))
            }
            15 -> {
                (first as (Any?) -> Any?)((second as AssistantMemory).sessionId)
                Unit
            }
            16 -> {
                (first as (Any?) -> Any?)((second as AssistantMemoryUi.Filter).category)
                Unit
            }
            17 -> {
                (first as MutableState<AssistantSession?>).value = second as AssistantSession?
                Unit
            }
            18 -> {
                val task = second as AssistantTask
                (first as SnapshotStateList<AssistantTask>).removeAll { it.id == task.id }
                Unit
            }
            19 -> {
                (first as (Any?) -> Any?)((second as AssistantStep).memoryId)
                Unit
            }
            20 -> {
                (first as (Any?) -> Any?)(second as AssistantCite)
                Unit
            }
            21 -> {
                val model = first as AssistantViewModel
                // The unseen-memory counter is reset before the memory page opens, so the badge is
                // cleared; the 0L passed to openMemory is given as is.
                model.memoryUnseen = 0
                (second as AssistantPageNav).openMemory.invoke(0L)
                Unit
            }
            22 -> {
                val location = (second as CalendarDraft).location
                val name = location?.name ?: ""
                val model = first as CalendarEditViewModel
                model.locationText = name
                // Only a location with coordinates counts as a picked place; a location without
                // them contributes only its name to the text field.
                model.locationPicked = if (location != null && location.hasCoordinates) location else null
                model.editingLocation = true
                Unit
            }
            23 -> {
                val model = first as CalendarEditViewModel
                val text = model.locationText.trim()
                val picked = model.locationPicked
                // The trimmed text decides the result: blank gives null, which clears the
                // location; a picked place keeps its coordinates but takes the new name, so "
                // Cafe " becomes a copy named "Cafe"; otherwise a location is made from the text
                // alone.
                val result = if (text.isEmpty()) {
                    null
                } else if (picked != null) {
                    picked.copy(name = text)
                } else {
                    CalendarLocation(text)
                }
                (second as (Any?) -> Any?)(result)
                Unit
            }
            24 -> {
                val state = first as MutableState<List<Int>>
                val current = state.value
                val minutes = (second as Calendars.ReminderOption).minutes
                // At most three reminders may be selected at once.
                val next = if (current.contains(minutes)) {
                    current - minutes
                } else if (current.size < 3) {
                    current + minutes
                } else {
                    null
                }
                if (next == null) {
                    Toasts.show("最多设 3 个提醒")
                } else {
                    state.value = next
                }
                Unit
            }
            25 -> {
                val picker = second as TimePickerState
                (first as (Any?) -> Any?)(LocalTime.of(picker.hour, picker.minute))
                Unit
            }
            26 -> {
                (first as MeetingEntry).joinByEvent.invoke((second as CalendarEvent).eventId)
                Unit
            }
            27 -> {
                val location = second as CalendarLocation
                (first as (Any?) -> Any?)(Place(location.lat, location.lng, location.name, location.address))
                Unit
            }
            28 -> {
                (first as (Any?) -> Any?)((second as CalendarEvent).eventId)
                Unit
            }
            else -> {
                (first as ClipboardManager).setText(AnnotatedString((second as CalendarMeetings.Detail).meetingNo))
                Toasts.show("会议号已复制")
                Unit
            }
        }
    }
}
