/*
 * Checks two helpers of the event editor on CalendarEditViewModel. The all-day action widens a
 * timed event to the whole days it touches and replaces its reminders. applyPickedPlace turns a
 * staged list of strings into the picked location, marks the staged value consumed and leaves the
 * editor editing the location.
 */
package im.app.ui.calendar

import androidx.compose.runtime.mutableStateOf
import im.core.presentation.CalendarDraft
import im.core.presentation.CalendarTime
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The event editor's rules: switching to all-day and taking a place picked on the map. */
class CalendarRulesTest {
    @Test fun allDayCoversWholeDaysAndAMapPickBecomesThePlace() {
        val day = LocalDate.of(2030, 1, 2)
        val start = CalendarTime.at(day, LocalTime.of(23, 0))
        // Two hours from 23:00 crosses midnight, so the event touches two days.
        val draft = CalendarDraft("周会", false, start, start + 2 * 3_600_000L, null, "", listOf(15), emptyList(), false)
        val vm = CalendarEditViewModel()
        vm.draft = draft
        // 23:00 to 01:00 the next day becomes both days, with the morning reminder.
        CalendarEditDraftAction(vm, draft, 1).invoke(true)
        assertEquals(CalendarTime.dayStart(day), vm.draft!!.startAt)
        // The end is the start of the day after the second day, so the range covers both days in
        // full.
        assertEquals(CalendarTime.dayStart(day.plusDays(2)), vm.draft!!.endAt)
        // The earlier 15 is replaced, leaving one all-day reminder.
        assertEquals(listOf(-540), vm.draft!!.reminders)

        val staged = mutableStateOf<List<String>?>(listOf("31.2", "121.5", "公司", "路1号"))
        var consumed = false
        // The staged list's first item becomes the latitude and its third the name, as the checks
        // below read them.
        applyPickedPlace(vm, { consumed = true }, staged)
        assertEquals("公司", vm.locationPicked!!.name)
        assertEquals(31.2, vm.locationPicked!!.lat, 0.0)
        assertTrue(consumed && vm.editingLocation)
    }
}
