/*
 * Unit tests for two rules. load turns a page's fetch into Ready or Offline and calls its second
 * argument for only one of the failures tried. AssistantTaskEdit.save checks a task draft and
 * builds the rule it submits, keeping only the fields the draft's kind uses.
 */
package im.app.ui.assistant

import android.app.Application
import im.core.model.ApiException
import im.core.presentation.AssistantTaskDraft
import im.core.presentation.AssistantTaskEdit
import java.io.IOException
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AssistantRulesTest {

    @Test
    fun pageLoadTurnsFailuresIntoOfflineAndAssistantOffIntoOnOff() = runBlocking {
        // Counts calls to the assistant-off callback.
        var off = 0
        assertEquals(Load.Ready(3), load({ 3 }, { off++ }))
        // An ApiException with code 20000 still gives Offline but also calls the callback once.
        assertEquals(Load.Offline, load({ throw ApiException(20000) }, { off++ }))
        assertEquals(1, off)
        // Code 4003 and an IOException give Offline without calling the callback, so the count
        // stays at 1.
        assertEquals(Load.Offline, load({ throw ApiException(4003) }, { off++ }))
        assertEquals(Load.Offline, load({ throw IOException("down") }, { off++ }))
        assertEquals(1, off)
    }

    @Test
    fun taskDraftNeedsNameTextAndDaysAndKeepsOnlyTheRuleItsKindUses() {
        // The base draft is weekly with no week days, so it is invalid until days are given; its
        // name carries spaces to check trimming.
        val d = AssistantTaskDraft(" 周报 ", "weekly", LocalDate.of(2024, 5, 6), emptySet(), setOf(9), LocalTime.of(9, 5), "写周报")
        assertTrue(AssistantTaskEdit.save(d.copy(name = " ")) is AssistantTaskEdit.Save.Invalid)
        assertTrue(AssistantTaskEdit.save(d) is AssistantTaskEdit.Save.Invalid)
        // Days given as 5 and 1 come back sorted as strings. The time is zero-padded to 09:05, and
        // the date is blank because a weekly rule doesn't use it.
        val weekly = AssistantTaskEdit.save(d.copy(weekDays = setOf(5, 1))) as AssistantTaskEdit.Save.Submit
        assertEquals("周报", weekly.name)
        assertEquals(listOf("1", "5"), weekly.rule!!.days)
        assertEquals("09:05", weekly.rule!!.time)
        assertEquals("", weekly.rule!!.date)
        // A once rule keeps the draft's date in ISO form and has no days.
        val once = AssistantTaskEdit.save(d.copy(kind = "once")) as AssistantTaskEdit.Save.Submit
        assertEquals("2024-05-06", once.rule!!.date)
        assertEquals(emptyList<String>(), once.rule!!.days)
    }
}
