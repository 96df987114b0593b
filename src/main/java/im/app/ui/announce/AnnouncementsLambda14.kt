/*
 * Bundles two click handlers into one Function0 whose private constructor packs each case's
 * captures into four untyped slots, which invoke casts back. Class id 0 either forwards the
 * announcement id to a callback or, when flag is set, launches ackWithToast behind a shared acking
 * flag. Class id 1 turns the picker choice into epoch millis and closes the bottom sheet with a
 * ChatScreenLambda76 built from those millis and the callback.
 */
package im.app.ui.announce

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState
import im.app.ui.chat.ChatScreenLambda76
import im.app.ui.components.ImBottomSheetScope
import im.core.model.Announcement
import im.core.presentation.CalendarTime
import im.core.presentation.OrgTree
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click bodies shared by two call sites: class id 0 opens or acknowledges an announcement,
 * class id 1 confirms the date/time picker sheet with the chosen epoch millis.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
class AnnouncementsLambda14 private constructor(private val classId: Int, private val first: Any?, private val second: Any?, private val third: Any?, private val fourth: Any?, private val function: (Long) -> Unit, private val flag: Boolean) : Function0<Unit> {

    /**
     * Slot order is date picker, fallback date, time picker, then sheet scope; the casts in invoke
     * depend on this order.
     */
    constructor(datePickerState: DatePickerState, date: LocalDate, flag: Boolean, timePickerState: TimePickerState, sheetScope: ImBottomSheetScope, function: (Long) -> Unit) : this(1, datePickerState, date, timePickerState, sheetScope, function, flag)

    /**
     * Slot order is announcement, coroutine scope, acking flag, then the suspend ack.
     */
    constructor(flag: Boolean, function: (Long) -> Unit, announcement: Announcement, scope: CoroutineScope, acking: MutableState<Boolean>, ack: suspend (Long) -> Unit) : this(0, announcement, scope, acking, ack, function, flag)

    override fun invoke() {
        when (classId) {
            0 -> {
                val announcement = first as Announcement
                if (!flag) function(announcement.announcementId)
                else {
                    val state = third as MutableState<Boolean>
                    // Setting acking before the launch makes repeat taps do nothing until
                    // ackWithToast clears it in its finally block.
                    if (!state.value) {
                        state.value = true
                        val scope = second as CoroutineScope
                        val ack = fourth as (suspend (Long) -> Unit)
                        scope.launch { ackWithToast(ack, announcement, state) }
                    }
                }
            }
            else -> {
                val datePickerState = first as DatePickerState
                // floorDiv by one day's millis gives the epoch day, so 172_800_005 gives day 2 and
                // -1 gives day -1 rather than 0; with no selection the captured date is used.
                val date = datePickerState.selectedDateMillis?.let { LocalDate.ofEpochDay(Math.floorDiv(it, 86_400_000L)) } ?: second as LocalDate
                val millis = if (flag) CalendarTime.dayStart(date) else {
                    val timePickerState = third as TimePickerState
                    CalendarTime.at(date, LocalTime.of(timePickerState.hour, OrgTree.snapMinute(timePickerState.minute)))
                }
                (fourth as ImBottomSheetScope).close(ChatScreenLambda76(1, millis, function))
            }
        }
    }
}
